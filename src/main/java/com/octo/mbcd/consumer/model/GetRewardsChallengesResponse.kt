/*
 * Carries two challenge lists, all and ongoing, plus a success flag; absent lists stay empty
 * rather than null.
 */
package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName

class GetRewardsChallengesResponse(

    @field:SerializedName("All")
    var all: List<RewardChallenge> = emptyList(),

    @field:SerializedName("Ongoing")
    var ongoing: List<RewardChallenge> = emptyList(),

    @field:SerializedName("IsSuccess")
    var isSuccess: Boolean = false
)
