package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName as FieldAlias

/**
 * termsAnConditions stays null when the field is absent, so check it before reading Details.
 */
data class GetTermsAndConditionsResponse(

    @field:FieldAlias("TermsAndConditions")
    var termsAnConditions: TermsAnConditions? = null,

    @field:FieldAlias("IsSuccess")
    var isSuccess: Boolean = false
) {

    /**
     * Details is mutable, so callers can change the list in place.
     */
    data class TermsAnConditions(

        @field:FieldAlias("TimeLastAccepted")
        var timeLastAccepted: String = "",

        @field:FieldAlias("Details")
        var Details: MutableList<TermsAndCondition> = mutableListOf()
    )

}
