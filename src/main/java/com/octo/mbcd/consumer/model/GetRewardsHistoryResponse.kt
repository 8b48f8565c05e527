package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName as FieldAlias

/**
 * History defaults to an empty list, so an absent field reads as no entries.
 */
class GetRewardsHistoryResponse(

    @field:FieldAlias("History")
    var history: List<RewardHistory> = emptyList(),

    @field:FieldAlias("IsSuccess")
    var isSuccess: Boolean = false
)
