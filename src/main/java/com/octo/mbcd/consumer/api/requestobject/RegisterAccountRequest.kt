/*
 * Builds the account registration body from a name and email address, adding defaulted settings
 * and an optional device id.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * SecurityTarget 2 and LanguageId 23 match the defaults in LoginRequest. DealerCode has a fixed
 * non-null default, so it is always present in the JSON. DeviceId is omitted under Gson's default
 * settings when left null.
 */
class RegisterAccountRequest(@Expose
                             @SerializedName("FirstName")
                             var firstName: String?,
                             @Expose
                             @SerializedName("LastName")
                             var lastName: String?,
                             @Expose
                             @SerializedName("EmailAddress")
                             var emailAddress: String?,
                             @Expose
                             @SerializedName("SecurityTarget")
                             var securityTarget: Int = 2,
                             @Expose
                             @SerializedName("LanguageId")
                             var languageId: Int = 23,
                             @Expose
                             @SerializedName("DealerCode")
                             var dealerCode: String = "OCTO",
                             @Expose
                             @SerializedName("DeviceId")
                             var deviceId: String? = null)
