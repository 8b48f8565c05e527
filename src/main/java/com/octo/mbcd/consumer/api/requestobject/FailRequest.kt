/*
 * Request body with a single field, whose JSON key useCode starts with a lower-case letter, unlike
 * the other request classes here.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class FailRequest(
    @field:Expose
    @field:SerializedName("useCode")
    var useCode: Boolean?
)
