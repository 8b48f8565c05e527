package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/***
 * Use for send request for booking times
 */
class BookingTimeRequest(@field:Expose
                         @field:SerializedName("Token")
                         var token: String = "",
                         @field:Expose
                         @field:SerializedName("LocationId")
                         var locationId: Int? = 0,
                         @field:Expose
                         @field:SerializedName("DateDay")
                         var dateDay: Int? = 0,
                         @field:Expose
                         @field:SerializedName("DateMonth")
                         var dateMonth: Int? = 0,
                         @field:Expose
                         @field:SerializedName("DateYear")
                         var dateYear: Int? = 0)
