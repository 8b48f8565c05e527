package com.octo.mbcd.consumer.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SaveBookingResponse {

    /**
     * Private, so callers read only the merged success flag below.
     */
    @Expose
    @SerializedName("IsSuccess")
    private var iSsuccess = false

    // Either of the two flags sent by the server marks success
    @Expose
    @SerializedName("Success")
    var success = false
        get() = field || iSsuccess

    /**
     * Empty string when the server sends no error.
     */
    @Expose
    @SerializedName("Error")
    var error: String = ""

    @Expose
    @SerializedName("BookingId")
    var bookingId: String = ""
}
