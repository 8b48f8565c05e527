/*
 * One month and year of BookingDay availability, mapped from the Month, Year and Availability
 * keys.
 */
package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName

data class GetBookingResponse(
    @SerializedName("Month") var month: Int = 0,
    @SerializedName("Year") var year: Int = 0,
    @SerializedName("Availability") var availability: List<BookingDay> = ArrayList()
)
