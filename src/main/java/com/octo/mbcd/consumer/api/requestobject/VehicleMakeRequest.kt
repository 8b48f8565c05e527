/*
 * Wraps only the token, which Gson writes under the key Token.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class VehicleMakeRequest(
    @Expose
    @SerializedName("Token")
    var token: String?,
)
