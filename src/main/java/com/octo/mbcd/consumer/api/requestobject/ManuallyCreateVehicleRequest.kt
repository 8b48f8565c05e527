/*
 * Gathers the fields for creating a vehicle by hand: token, nickname, colour, plate, VIN and
 * odometer. It adds optional service history for oil changes and tire rotations, and an image that
 * is kept out of the JSON.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Odometer values and dates are plain strings, so this class checks neither number nor date
 * format; whatever the caller supplies is sent as is.
 */
class ManuallyCreateVehicleRequest(@Expose
                                   @SerializedName("Token")
                                   var token: String?,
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
                                   @SerializedName("VIN")
                                   var vin: String?,
                                   @Expose
                                   @SerializedName("OdometerReading")
                                   var odometerReading: String?,
                                   @Expose
                                   @SerializedName("OdometerReadingAtLastOilChange")
                                   var odometerReadingAtLastOilChange: String? = null,
                                   @Expose
                                   @SerializedName("DateOfLastOilChange")
                                   var dateOfLastOilChange: String? = null,
                                   @Expose
                                   @SerializedName("OdometerReadingAtLastTireRotation")
                                   var odometerReadingAtLastTireRotation: String? = null,
                                   @Expose
                                   @SerializedName("DateOfLastTireRotation")
                                   var dateOfLastTireRotation: String? = null,
                                   @Transient
                                   var image: String? = null) : Serializable
