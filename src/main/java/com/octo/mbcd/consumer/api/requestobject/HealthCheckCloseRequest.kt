/*
 * Holds the session token and the id of an existing health check, serialized by Gson under the
 * keys Token and HealthCheckId.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class HealthCheckCloseRequest(@Expose
                               @SerializedName("Token")
                               var token: String?,
                               @Expose
                               @SerializedName("HealthCheckId")
                               var healthCheckId: Int) : Serializable
