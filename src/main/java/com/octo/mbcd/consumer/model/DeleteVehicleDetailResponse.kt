package com.octo.mbcd.consumer.model

import e6.FieldAlias
import e6.FieldMarker

/**
 * No default value, so isSuccess must always be supplied.
 */
class DeleteVehicleDetailResponse(@FieldMarker @FieldAlias("IsSuccess") var isSuccess: Boolean)
