/*
 * Request body that names the vehicle to delete by ConsumerVehicleId, together with the token;
 * both arguments are required but may be null.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class DeleteVehicleDetailRequest(
    @field:Expose
    @field:SerializedName("Token")
    var token: String?,

    @field:Expose
    @field:SerializedName("ConsumerVehicleId")
    var consumerVehicleId: Int?
)
