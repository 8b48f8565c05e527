/*
 * Pairs the session token with a consumer vehicle id, sent as Token and ConsumerVehicleId in JSON;
 * it is Serializable, so it can also travel through Java serialization.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class HealthCheckOpenRequest(@Expose
                             @SerializedName("Token")
                             var token: String?,
                             @Expose
                             @SerializedName("ConsumerVehicleId")
                             var consumerVehicleId: Int) : Serializable
