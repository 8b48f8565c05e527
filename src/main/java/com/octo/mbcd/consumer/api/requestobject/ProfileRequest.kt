/*
 * Wraps only the session token, serialized under the key Token.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ProfileRequest(@Expose
                     @SerializedName("Token")
                     var token: String?)
