package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName as FieldAlias

/**
 * Defaults stand for any field the response omits, so zero points and a false IsSuccess also cover
 * a missing body.
 */
class GetPointsResponse(
    @field:FieldAlias("Points")
    var points: Int = 0,

    @field:FieldAlias("MaxPoints")
    var maxPoints: Int = 0,

    @field:FieldAlias("IsSuccess")
    var isSuccess: Boolean = false
)
