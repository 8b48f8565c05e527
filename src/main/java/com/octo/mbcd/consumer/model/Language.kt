/*
 * Maps one language entry from JSON, with each field bound to the capitalized key named in its
 * annotation.
 */
package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName

data class Language(
    @SerializedName("Description")
    var description: String? = "",
    @SerializedName("ISO639_1")
    var iSO6391: String = "",
    @SerializedName("LanguageId")
    var languageId: Int = 0
)
