package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/***
 * Use for send request for booking locations
 */
class BookingLocationRequest(@field:Expose
                             @field:SerializedName("Token")
                             var token: String? = "",
                             @field:Expose
                             @field:SerializedName("DealerId")
                             var dealerId: Int? = -1)
