/*
 * Gson fills these nullable fields from the capitalized JSON keys; showChangePassword has no
 * annotation, so it binds only to a key spelled exactly like the field.
 */
package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName

data class ValidateResponse(
    @field:SerializedName(value = "Errors")
    var errors: List<Any>? = emptyList(),

    @field:SerializedName(value = "IsSuccess")
    var isSuccess: Boolean? = false,

    @field:SerializedName(value = "EnableDiagnosticsDebug")
    var enableDiagnosticsDebug: Boolean? = null,

    var showChangePassword: Boolean? = null
)
