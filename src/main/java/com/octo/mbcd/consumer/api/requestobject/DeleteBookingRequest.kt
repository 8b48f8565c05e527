package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/***
 * Use for send request for deleting a booking
 */
class DeleteBookingRequest(@field:Expose
                              @field:SerializedName("Token")
                              var token: String? = "",
                              @field:Expose
                              @field:SerializedName("ConsumerBookingId")
                              var consumerBookingId: Int? = -1)
