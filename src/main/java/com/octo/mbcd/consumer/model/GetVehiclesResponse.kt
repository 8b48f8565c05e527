package com.octo.mbcd.consumer.model

import e6.a_2
import e6.c_2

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
