/*
 * Request body for fetching messages, made of the token and a ShowAll flag; both are required
 * constructor arguments that may be null.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetMessageRequest(
    @field:Expose
    @field:SerializedName("Token")
    var token: String?,

    @field:Expose
    @field:SerializedName("ShowAll")
    var showAll: Boolean?
)
