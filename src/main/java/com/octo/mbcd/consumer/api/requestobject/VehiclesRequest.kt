package com.octo.mbcd.consumer.api.requestobject

import e6.a_2
import e6.c_2

/**
 * Only token carries the annotations; email has no serialized key name set here.
 */
class VehiclesRequest  (
    @a_2
    @c_2("Token")
    var token: String?,

    var email: String?,
    )
