package com.octo.mbcd.consumer.model

import e6.FieldAlias

/**
 * availability defaults to an empty list when absent.
 */
data class GetBookingResponse(
    @FieldAlias("Month") var month: Int = 0,
    @FieldAlias("Year") var year: Int = 0,
    @FieldAlias("Availability") var availability: List<BookingDay> = ArrayList()
)
