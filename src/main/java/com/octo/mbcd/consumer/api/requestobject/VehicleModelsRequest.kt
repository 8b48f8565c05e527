package com.octo.mbcd.consumer.api.requestobject

import e6.a_2
import e6.c_2

/**
 * The three annotated fields go out under the keys Token, MakeId and Year.
 */
class VehicleModelsRequest (
    @a_2
    @c_2("Token")
    var token: String?,

    @a_2
    @c_2("MakeId")
    var makeId: Int?,

    @a_2
    @c_2("Year")
    var year: Int?
)
