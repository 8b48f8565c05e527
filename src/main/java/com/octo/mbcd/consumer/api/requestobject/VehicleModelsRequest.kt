/*
 * Gson request body for a vehicle-models call, carrying the token, make id and year under
 * capitalised JSON keys.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class VehicleModelsRequest (
    @Expose
    @SerializedName("Token")
    var token: String?,

    @Expose
    @SerializedName("MakeId")
    var makeId: Int?,

    @Expose
    @SerializedName("Year")
    var year: Int?
)
