/*
 * Carries an image as a string, along with the token and a ConsumerVehicleId, serialized by Gson
 * into one JSON body.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UploadVehiclePhotoRequest(
    @Expose
    @SerializedName("Token")
    var token: String?,
    @Expose
    @SerializedName("ConsumerVehicleId")
    var consumerVehicleId: Int?,
    @Expose
    @SerializedName("Image")
    var image: String?,
)
