/*
 * Holds one consumer message that Gson maps from JSON, with each property bound to its PascalCase
 * key through SerializedName.
 */
package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every property has a default, so Kotlin also emits a no-argument constructor, and Serializable
 * lets Java serialization write an item whole.
 */
data class MessageItem(

    @SerializedName("ConsumerMessageId")
    var consumerMessageId: String? = "",

    @SerializedName("ConsumerMessageTypeId")
    var consumerMessageTypeId: Int? = 0,

    @SerializedName("ConsumerVehicleId")
    var consumerVehicleId: Int? = 0,

    @SerializedName("CreationDate")
    var creationDate: String? = "",

    @SerializedName("ExpiryDate")
    var expiryDate: String? = "",

    @SerializedName("IsRead")
    var isRead: Boolean = false,

    @SerializedName("Message")
    var message: String? = "",

    @SerializedName("VehicleName")
    var vehicleName: String? = ""
) : Serializable
