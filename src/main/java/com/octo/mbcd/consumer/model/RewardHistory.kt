/*
 * Gson-mapped history entry; the JSON "Points" key fills pointsRequired, and absent keys keep zero
 * or empty defaults.
 */
package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName

class RewardHistory (

    @SerializedName("Description")
    var description: String = "",
    @SerializedName("Points")
    var pointsRequired: Int = 0,
    @SerializedName("RewardType")
    var rewardType: Int = 0,
    @SerializedName("TimeOfTransaction")
    var timeOfTransaction: String = "",
)
