/*
 * Holds the terms reply: a success flag and an optional nested block, null when the key is absent.
 */
package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName

data class GetTermsAndConditionsResponse(

    @field:SerializedName("TermsAndConditions")
    var termsAnConditions: TermsAnConditions? = null,

    @field:SerializedName("IsSuccess")
    var isSuccess: Boolean = false
) {

    /**
     * Nested block with the last acceptance time and a mutable list of detail entries.
     */
    data class TermsAnConditions(

        @field:SerializedName("TimeLastAccepted")
        var timeLastAccepted: String = "",

        @field:SerializedName("Details")
        var Details: MutableList<TermsAndCondition> = mutableListOf()
    )

}
