package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName as FieldAlias

/**
 * availability defaults to an empty list when absent.
 */
data class GetBookingResponse(
    @FieldAlias("Month") var month: Int = 0,
    @FieldAlias("Year") var year: Int = 0,
    @FieldAlias("Availability") var availability: List<BookingDay> = ArrayList()
)
