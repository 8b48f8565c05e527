/*
 * Sends the session token with a list of terms-and-conditions ids, each marked accepted or not,
 * under the key TermsAndConditions.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.SerializedName

class RecordTermsOfUseRequest(@SerializedName("Token")
                               var token: String?,
                               @SerializedName("TermsAndConditions")
                               var list: MutableList<TermOfUse>) {

    /**
     * isAccepted defaults to false, so an entry built from an id alone records that term as not
     * accepted.
     */
    class TermOfUse(@SerializedName("TandCId")
                     var tandCId: Int?,
                     @SerializedName("IsAccepted")
                     var isAccepted: Boolean = false)
}
