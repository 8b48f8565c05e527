/*
 * Generic reply holding only an IsSuccess flag, which stays false when the server leaves it out.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CommonResponse(
    @field:Expose
    @field:SerializedName("IsSuccess")
    var isSuccess: Boolean = false
)
