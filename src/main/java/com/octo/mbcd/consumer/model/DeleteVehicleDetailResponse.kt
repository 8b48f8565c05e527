/*
 * Wraps the IsSuccess key of the reply as one mutable flag.
 */
package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName
import com.google.gson.annotations.Expose

class DeleteVehicleDetailResponse(@Expose @SerializedName("IsSuccess") var isSuccess: Boolean)
