/*
 * Builds the login body from a user-supplied login and password plus three integer settings that
 * default to fixed values.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Callers that pass only login and password send SecurityTarget 2, NotificationPlatformId 4 and
 * LanguageId 23; any of these can be overridden with a named argument.
 */
class LoginRequest(@Expose
                   @SerializedName("Login")
                   var login: String?,
                   @Expose
                   @SerializedName("Password")
                   var password: String?,
                   @Expose
                   @SerializedName("SecurityTarget")
                   var securityTarget: Int = 2,
                   @Expose
                   @SerializedName("NotificationPlatformId")
                   var notificationPlatformId: Int = 4,
                   @Expose
                   @SerializedName("LanguageId")
                   var languageId: Int = 23)
