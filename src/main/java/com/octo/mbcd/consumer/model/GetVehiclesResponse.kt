package com.octo.mbcd.consumer.model

import com.google.gson.annotations.Expose as a_2
import com.google.gson.annotations.SerializedName as c_2

/**
 * Every field defaults to null, so callers must check each one.
 */
class GetVehiclesResponse(
    @a_2 @c_2("Vehicles")
    var vehicles: ArrayList<Vehicle>? = null,
    @a_2 @c_2("IsSuccess")
    var isSuccess: Boolean? = null,
    @a_2 @c_2("Errors")
    var errors: ArrayList<String>? = null
)
