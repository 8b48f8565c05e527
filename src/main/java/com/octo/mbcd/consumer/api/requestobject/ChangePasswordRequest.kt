/*
 * Request body for changing a password, sending the current Login and Password with NewPassword;
 * none of the fields has a default, so every one must be passed to the constructor.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ChangePasswordRequest(
    @field:Expose
    @field:SerializedName("Token")
    var token: String?,

    @field:Expose
    @field:SerializedName("Login")
    var login: String?,

    @field:Expose
    @field:SerializedName("Password")
    var password: String?,

    @field:Expose
    @field:SerializedName("NewPassword")
    var newPassword: String?
)
