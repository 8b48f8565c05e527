/*
 * Holds the service records for one consumer vehicle, together with the success flag and errors
 * that Gson maps from the reply.
 */
package com.octo.mbcd.consumer.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class VehicleServiceRecordsResponse(@SerializedName("ConsumerVehicleId") @Expose var consumerVehicleId: Int,
                                    @SerializedName("ServiceRecords") @Expose var serviceRecords: MutableList<VehicleServiceRecordsItem>,
                                    @SerializedName("IsSuccess") @Expose var isSuccess: Boolean,
                                    @SerializedName("Errors") @Expose var errors: List<String>) {



	/**
	 * Leaves out isSuccess and errors. joinToString separates the items with commas and uses each
	 * item's own toString.
	 */
	override fun toString(): String {
		return "VehicleServiceRecordsResponse(consumerVehicleId=$consumerVehicleId, serviceRecords='${serviceRecords.joinToString()}')"
	}
}
