package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName as FieldAlias

/**
 * The three intervals are nullable because the service may send null; zero is only the default
 * when a field is absent.
 */
data class GetServiceTypeResponseItem(

    @field:FieldAlias("DaysInterval")
    var daysInterval: Int? = 0,

    @field:FieldAlias("Description")
    var description: String = "",

    @field:FieldAlias("MilesInterval")
    var milesInterval: Int? = 0,

    @field:FieldAlias("ServiceElementTypeId")
    var serviceElementTypeId: Int? = 0

)
