/*
 * Room row that caches one Booking for an email, built from a Booking and turned back into one by
 * toBooking. consumerBookingId is the primary key, so a second booking with the same id targets
 * the same row.
 */
package com.octo.mbcd.consumer.roomdatabase.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.octo.mbcd.consumer.model.Booking

@Entity
class AppointmentEntity {
    @PrimaryKey
    var consumerBookingId: Int? = null
    var appointment: String? = null
    var bookingType: String? = ""
    var bookingLocation: String? = ""
    var bookingStatus: Int? = -1
    var comments: String? = ""
    var email: String? = ""

    constructor() {}
    /**
     * A null booking leaves every field at its default, including a null key. A non-null email
     * argument takes the place of the booking's own email.
     */
    constructor(booking: Booking?, email: String?) {
        val booking1 = booking
        if (booking1 != null) {
            consumerBookingId = booking1.consumerBookingId
            appointment = booking1.appointment
            bookingType = booking1.bookingType
            if (email != null) {
                this.email = email
            } else this.email = booking1.email
            bookingLocation = booking1.bookingLocation
            bookingStatus = booking1.bookingStatus
            comments = booking1.comments
        }
    }

    fun toBooking(): Booking {
        // consumerBookingId fills two argument positions, so both Booking values come from the one
        // stored id.
        return Booking(
            consumerBookingId,
            appointment,
            bookingType,
            bookingLocation,
            bookingStatus,
            consumerBookingId,
            comments,
            email
        )
    }
}
