package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName as FieldAlias

/**
 * Each list defaults to empty when absent; Ongoing is carried as its own list, separate from All.
 */
class GetRewardsChallengesResponse(

    @field:FieldAlias("All")
    var all: List<RewardChallenge> = emptyList(),

    @field:FieldAlias("Ongoing")
    var ongoing: List<RewardChallenge> = emptyList(),

    @field:FieldAlias("IsSuccess")
    var isSuccess: Boolean = false
)
