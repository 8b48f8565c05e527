/*
 * Requests a password reset for an email address, with SecurityTarget defaulting to 2 as in
 * LoginRequest and RegisterAccountRequest.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ResetPasswordRequest(@Expose
                           @SerializedName("EmailAddress")
                           var emailAddress: String?,
                           @Expose
                           @SerializedName("SecurityTarget")
                           var securityTarget: Int = 2)
