/*
 * Sends a push-messaging token under FCMToken together with the session token under Token.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.SerializedName

/**
 * As a data class it gets value equality and copy, and both fields start as empty strings.
 */
data class RecordFMCRequest(@SerializedName("FCMToken")
                            var fCMToken: String? = "",
                            @SerializedName("Token")
                            var token: String? = "")
