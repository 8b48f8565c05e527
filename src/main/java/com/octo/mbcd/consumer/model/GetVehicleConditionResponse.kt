package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName as FieldAlias

/**
 * All three lists are nullable: an absent field gives an empty list, while an explicit null stays
 * null.
 */
data class GetVehicleConditionResponse(

    @field:FieldAlias("HealthItems")
    var healthItems: List<HealthItem>? = emptyList(),

    @field:FieldAlias("ManualScanHealthItems")
    var manualHealthItems: List<HealthItem>? = emptyList(),

    @field:FieldAlias("BackgroundScanHealthItems")
    var backgroundHealthItems: List<HealthItem>? = emptyList()
)
