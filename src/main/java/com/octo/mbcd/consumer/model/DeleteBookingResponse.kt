package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName as FieldAlias
import com.google.gson.annotations.Expose as FieldMarker

/**
 * Only IsSuccess is mapped; success stays false when it is absent.
 */
class DeleteBookingResponse() {
    @FieldMarker
    @FieldAlias("IsSuccess")
    var success = false
}
