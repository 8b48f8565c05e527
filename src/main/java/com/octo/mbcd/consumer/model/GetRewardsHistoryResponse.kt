/*
 * Wraps the reward history entries and a success flag; missing history stays empty.
 */
package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName

class GetRewardsHistoryResponse(

    @field:SerializedName("History")
    var history: List<RewardHistory> = emptyList(),

    @field:SerializedName("IsSuccess")
    var isSuccess: Boolean = false
)
