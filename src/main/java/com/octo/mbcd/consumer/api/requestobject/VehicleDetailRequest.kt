/*
 * Has the same two fields and JSON keys as the condition and health requests: Token and
 * ConsumerVehicleId.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class VehicleDetailRequest(
    @Expose
    @SerializedName("Token")
    var token: String?,
    @Expose
    @SerializedName("ConsumerVehicleId")
    var consumerVehicleId: Int?
)
