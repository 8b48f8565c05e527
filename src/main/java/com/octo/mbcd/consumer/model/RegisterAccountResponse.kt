/*
 * Maps a registration reply from JSON through Gson: outcome flag, status code and text, consumer
 * id, errors, and a token with its lifetime.
 */
package com.octo.mbcd.consumer.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Gson fills these fields by reflection without this constructor, so a missing key leaves null or
 * zero.
 */
class RegisterAccountResponse(
    @SerializedName("IsSuccess")
    @Expose
    var isSuccess: Boolean,
    @SerializedName("Status")
    @Expose
    var status: Int,
    @SerializedName("StatusDescription")
    @Expose
    var statusDescription: String,
    @SerializedName("ConsumerId")
    @Expose
    var consumerId: Int,
    @SerializedName("Errors")
    @Expose
    var errors: ArrayList<String>,
    @SerializedName("Token")
    @Expose
    var token: String,
    @SerializedName("TokenValidSeconds")
    @Expose
    var tokenValidSeconds: Double
)
