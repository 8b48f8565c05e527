/*
 * Names a message by its string id alongside the session token, sent as MessageId and Token.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MarkMessageRequest(@Expose
                         @SerializedName("Token")
                         var token: String?,
                         @Expose
                         @SerializedName("MessageId")
                         var messageId: String?)
