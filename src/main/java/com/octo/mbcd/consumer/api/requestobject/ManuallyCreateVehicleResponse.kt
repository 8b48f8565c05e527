/*
 * Receives the server's answer to a manual vehicle creation: a success flag, the new consumer
 * vehicle id and a status code.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin provides a no-argument constructor that Gson can use. A
 * key missing from the reply leaves IsSuccess false and the id or status null.
 */
class ManuallyCreateVehicleResponse(@Expose
                                    @SerializedName("IsSuccess")
                                    var IsSuccess: Boolean = false,
                                    @Expose
                                    @SerializedName("ConsumerVehicleId")
                                    var consumerVehicleId: Int? = null,
                                    @Expose
                                    @SerializedName("Status")
                                    var status: Int? = null)
