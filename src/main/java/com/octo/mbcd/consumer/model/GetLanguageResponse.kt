/*
 * Language list reply mapped from the Errors, IsSuccess and Languages keys; every field is
 * nullable, so callers must null-check.
 */
package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName

data class GetLanguageResponse(
    @SerializedName("Errors") var errors: List<Any>? = emptyList(),
    @SerializedName("IsSuccess") var isSuccess: Boolean? = false,
    @SerializedName("Languages") var languages: List<Language>? = emptyList()
)
