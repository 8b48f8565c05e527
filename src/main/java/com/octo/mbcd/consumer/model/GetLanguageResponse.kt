package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName as FieldAlias

/**
 * All fields are nullable, so an explicit null can still replace the defaults.
 */
data class GetLanguageResponse(
    @FieldAlias("Errors") var errors: List<Any>? = emptyList(),
    @FieldAlias("IsSuccess") var isSuccess: Boolean? = false,
    @FieldAlias("Languages") var languages: List<Language>? = emptyList()
)
