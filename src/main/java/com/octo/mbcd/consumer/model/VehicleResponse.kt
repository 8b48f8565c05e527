/*
 * Wraps a vehicle list reply: the vehicles, a success flag and the error messages.
 */
package com.octo.mbcd.consumer.model

import com.octo.mbcd.consumer.roomdatabase.entities.SelectedVehicleEntity
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * selectedVehicleId has no JSON annotations. isCacheData is a transient field, so Gson skips it
 * when reading and writing.
 */
class VehicleResponse(@SerializedName("Vehicles") @Expose val vehicles: List<Vehicle> = emptyList(),
                      @SerializedName("IsSuccess") @Expose var isSuccess: Boolean,
                      @SerializedName("Errors") @Expose var errors: List<String> = emptyList(),
					  var selectedVehicleId:SelectedVehicleEntity?=null,
					  @Transient var isCacheData: Boolean = false)
