package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName as FieldAlias
import com.google.gson.annotations.Expose as FieldMarker

/**
 * No default value, so isSuccess must always be supplied.
 */
class DeleteVehicleDetailResponse(@FieldMarker @FieldAlias("IsSuccess") var isSuccess: Boolean)
