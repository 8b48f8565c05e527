/*
 * Wraps the rewards list and a success flag parsed from JSON.
 */
package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName

class GetRewardsResponse(

    @field:SerializedName("Rewards")
    var rewards: List<Reward> = emptyList(),

    @field:SerializedName("IsSuccess")
    var isSuccess: Boolean = false
)
