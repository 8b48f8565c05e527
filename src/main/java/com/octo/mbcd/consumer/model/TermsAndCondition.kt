/*
 * Gson-mapped terms entry holding its text, display order and acceptance flag; as a data class,
 * equality and copy cover all seven fields.
 */
package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName

data class TermsAndCondition(
    @SerializedName("TandCId")
    var tandCId: Int = 0,
    @SerializedName("DisplayOrder")
    var displayOrder: Int = 0,

    @SerializedName("RequiredFor")
    var requiredFor: Int = 0,

    @SerializedName("Content")
    var content: String = "",
    @SerializedName("TandCAcceptText")
    var tandCAcceptText: String = "",
    @SerializedName("TandCTitleText")
    var tandCTitleText: String = "",

    @SerializedName("IsAccepted")
    var isAccepted: Boolean = false
)
