/*
 * Gson target for a vehicle list plus a success flag and error messages; each field stays null
 * when its key is absent.
 */
package com.octo.mbcd.consumer.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetVehiclesResponse(
    @Expose @SerializedName("Vehicles")
    var vehicles: ArrayList<Vehicle>? = null,
    @Expose @SerializedName("IsSuccess")
    var isSuccess: Boolean? = null,
    @Expose @SerializedName("Errors")
    var errors: ArrayList<String>? = null
)
