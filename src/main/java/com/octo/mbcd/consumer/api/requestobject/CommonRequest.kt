/*
 * Request body holding only a token, which defaults to null rather than an empty string.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CommonRequest(
    @field:Expose
    @field:SerializedName("Token")
    var token: String? = null
)
