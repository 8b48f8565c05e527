/*
 * Sends edits to one vehicle, identified by ConsumerVehicleId, as a Gson JSON body.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable and has no default, so the caller must pass each one, even when the
 * value is null. OdometerReading is sent as a string, not a number.
 */
class UpdateVehicleDetailRequest(
    @Expose
    @SerializedName("Token")
    var token: String?,
    @Expose
    @SerializedName("ConsumerVehicleId")
    var consumerVehicleId: Int?,
    @Expose
    @SerializedName("NickName")
    var nickName: String?,
    @Expose
    @SerializedName("Colour")
    var colour: String?,
    @Expose
    @SerializedName("RegistrationPlate")
    var registrationPlate: String?,
    @Expose
    @SerializedName("OdometerReading")
    var odometerReading: String?,
    @Expose
    @SerializedName("VIN")
    var vin: String?,
)
