/*
 * Carries one booking to be saved, written by Gson as a JSON body whose keys are the PascalCase
 * names in each @SerializedName. The appointment time is split into five separate integer fields:
 * year, month, day, hour and minute.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every Int field is non-null and defaults to -1, so an unset one is still sent as -1; the class
 * does not check these values. ConsumerBookingId and ServiceElementsSelected stay null until set,
 * and Gson's default settings leave null fields out of the JSON.
 */
class SaveBookingRequest(
    @Expose
    @SerializedName("Token")
    var token: String? = "",

    @Expose
    @SerializedName("ConsumerVehicleId")
    var consumerVehicleId: Int = -1,

    @Expose
    @SerializedName("BookingLocationId")
    var bookingLocationId: Int = -1,


    @Expose
    @SerializedName("BookingTypeId")
    var bookingTypeId: Int = -1,


    @Expose
    @SerializedName("AppointmentDateYear")
    var appointmentDateYear: Int = -1,

    @Expose
    @SerializedName("AppointmentDateMonth")
    var appointmentDateMonth: Int = -1,

    @Expose
    @SerializedName("AppointmentDateDay")
    var appointmentDateDay: Int = -1,

    @Expose
    @SerializedName("AppointmentDateHour")
    var appointmentDateHour: Int = -1,

    @Expose
    @SerializedName("AppointmentDateMinute")
    var appointmentDateMinute: Int = -1,

    @Expose
    @SerializedName("Comments")
    var comments: String? = "",

    @Expose
    @SerializedName("ConsumerBookingId")
    var consumerBookingId: Int? = null,

    @Expose
    @SerializedName("ServiceElementsSelected")
    var serviceElementsSelected: List<Int>? = null,
)
