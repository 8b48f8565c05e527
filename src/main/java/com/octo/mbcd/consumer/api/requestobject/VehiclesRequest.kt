/*
 * Gson request body with a token; email has no @Expose or @SerializedName annotation.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class VehiclesRequest  (
    @Expose
    @SerializedName("Token")
    var token: String?,

    var email: String?,
    )
