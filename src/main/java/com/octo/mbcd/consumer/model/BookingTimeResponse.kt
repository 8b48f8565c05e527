/*
 * Time string that Gson maps from "Time". The constructor throws on a null argument.
 */
package com.octo.mbcd.consumer.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BookingTimeResponse() {
    @Expose
    @SerializedName("Time")
    var time = ""

    constructor(time: String?) : this() {
        this.time = time!!
    }
}
//TODO Add Nullability
