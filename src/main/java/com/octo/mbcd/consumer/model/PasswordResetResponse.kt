/*
 * Maps the IsSuccess field of a JSON reply onto one Boolean through Gson.
 */
package com.octo.mbcd.consumer.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PasswordResetResponse(
    @SerializedName("IsSuccess")
    @Expose
    var isSuccess: Boolean
)
