/*
 * Sends the token and a MakeId. Both are nullable but must be given as constructor arguments.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class VehicleMakeYearsRequest(
    @Expose
    @SerializedName("Token")
    var token: String?,
    @Expose
    @SerializedName("MakeId")
    var makeId: Int?
)
