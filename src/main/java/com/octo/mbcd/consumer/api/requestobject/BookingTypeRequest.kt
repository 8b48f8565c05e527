package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/***
 * Use for send request for booking types
 */
class BookingTypeRequest(@field:Expose
                             @field:SerializedName("Token")
                             var token: String? = "")
