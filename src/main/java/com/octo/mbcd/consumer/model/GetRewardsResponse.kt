package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName as FieldAlias

/**
 * Rewards defaults to an empty list, so an absent field reads as no rewards.
 */
class GetRewardsResponse(

    @field:FieldAlias("Rewards")
    var rewards: List<Reward> = emptyList(),

    @field:FieldAlias("IsSuccess")
    var isSuccess: Boolean = false
)
