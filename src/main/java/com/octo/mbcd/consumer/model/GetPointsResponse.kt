/*
 * Holds a points total, its maximum and a success flag parsed from JSON.
 */
package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName

class GetPointsResponse(
    @field:SerializedName("Points")
    var points: Int = 0,

    @field:SerializedName("MaxPoints")
    var maxPoints: Int = 0,

    @field:SerializedName("IsSuccess")
    var isSuccess: Boolean = false
)
