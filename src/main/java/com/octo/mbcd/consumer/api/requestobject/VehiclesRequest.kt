package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose as a_2
import com.google.gson.annotations.SerializedName as c_2

/**
 * Only token carries the annotations; email has no serialized key name set here.
 */
class VehiclesRequest  (
    @a_2
    @c_2("Token")
    var token: String?,

    var email: String?,
    )
