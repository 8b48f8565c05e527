/*
 * Groups health items into three lists, general, manual scan and background scan, each starting
 * empty though typed as nullable.
 */
package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName

data class GetVehicleConditionResponse(

    @field:SerializedName("HealthItems")
    var healthItems: List<HealthItem>? = emptyList(),

    @field:SerializedName("ManualScanHealthItems")
    var manualHealthItems: List<HealthItem>? = emptyList(),

    @field:SerializedName("BackgroundScanHealthItems")
    var backgroundHealthItems: List<HealthItem>? = emptyList()
)
