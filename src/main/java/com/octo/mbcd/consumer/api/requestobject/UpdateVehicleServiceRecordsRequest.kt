/*
 * Bundles a list of service records with the token and the vehicle id. Gson writes each
 * VehicleServiceRecordsItem as a nested object in the ServiceRecords array.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.octo.mbcd.consumer.model.VehicleServiceRecordsItem
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UpdateVehicleServiceRecordsRequest(
    @Expose
    @SerializedName("Token")
    var token: String?,
    @Expose
    @SerializedName("ConsumerVehicleId")
    var consumerVehicleId: Int?,
    @Expose
    @SerializedName("ServiceRecords")
    var serviceRecords: List<VehicleServiceRecordsItem>?
)
