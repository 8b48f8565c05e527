/*
 * Holds the token and the phone number, both non-null strings, for one Gson request body.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SetPhoneNumberRequest(
    @Expose
    @SerializedName("Token")
    var token: String,
    @Expose
    @SerializedName("Phone")
    var phone: String
)
