/*
 * Bundles a token, a health check id and a ReadResult into one Gson body keyed Token,
 * HealthCheckId and ReadResult.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.galradex.nebualasdk.Data.SDKResults.ReadResult
import java.io.Serializable

/**
 * Java serialization of this object succeeds only when the held ReadResult is itself serializable
 * or null.
 */
class HealthCheckTelematicsDataRequest(@Expose
                                       @SerializedName("Token")
                                       var token: String?,
                                       @Expose
                                       @SerializedName("HealthCheckId")
                                       var healthCheckId: Int,
                                       @Expose
                                       @SerializedName("ReadResult")
                                       var readResult: ReadResult?) : Serializable
