/*
 * Describes one service type: a description plus day, mile and element-type numbers, each
 * defaulting to 0 when absent from JSON.
 */
package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName

data class GetServiceTypeResponseItem(

    @field:SerializedName("DaysInterval")
    var daysInterval: Int? = 0,

    @field:SerializedName("Description")
    var description: String = "",

    @field:SerializedName("MilesInterval")
    var milesInterval: Int? = 0,

    @field:SerializedName("ServiceElementTypeId")
    var serviceElementTypeId: Int? = 0

)
