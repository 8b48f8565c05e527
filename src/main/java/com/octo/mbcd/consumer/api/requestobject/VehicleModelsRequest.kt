package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose as a_2
import com.google.gson.annotations.SerializedName as c_2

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
