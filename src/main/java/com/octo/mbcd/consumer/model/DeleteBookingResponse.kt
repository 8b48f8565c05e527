/*
 * Maps only the IsSuccess key, so the reply reduces to one flag.
 */
package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName
import com.google.gson.annotations.Expose

class DeleteBookingResponse() {
    @Expose
    @SerializedName("IsSuccess")
    var success = false
}
