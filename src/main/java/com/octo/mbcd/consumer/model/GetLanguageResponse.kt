package com.octo.mbcd.consumer.model

import e6.FieldAlias
import u8.ListUtils

/**
 * All fields are nullable, so an explicit null can still replace the defaults.
 */
data class GetLanguageResponse(
    @FieldAlias("Errors") var errors: List<Any>? = ListUtils.emptyList(),
    @FieldAlias("IsSuccess") var isSuccess: Boolean? = false,
    @FieldAlias("Languages") var languages: List<Language>? = ListUtils.emptyList()
)
