/*
 * Carries one Boolean that Gson maps from the IsSuccess JSON key.
 */
package com.octo.mbcd.consumer.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UpdateVehicleDetailResponse(
    @Expose
    @SerializedName(value = "IsSuccess")
    var isSuccess: Boolean
)
