/*
 * Maps one reward entry from JSON: its text, points needed and id.
 */
package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName

class Reward(
    @SerializedName("Description")
    var description: String = "",
    @SerializedName("PointsRequired")
    var pointsRequired: Int = 0,
    @SerializedName("RewardId")
    var rewardId: Int = 0
)
