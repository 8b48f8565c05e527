/*
 * Carries the token and the profile image, held as a string, in one Gson request body.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UploadProfilePhotoRequest(
    @Expose
    @SerializedName("Token")
    var token: String?,
    @Expose
    @SerializedName("Image")
    var image: String?,
)
