/*
 * Day entry mapped by Gson: the day number from "Day", availability from "IsAvailable".
 */
package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName

data class BookingDay(
    @SerializedName("Day")
    var day: Int = 0,
    @SerializedName("IsAvailable")
    var isAvailable: Boolean = false
)
