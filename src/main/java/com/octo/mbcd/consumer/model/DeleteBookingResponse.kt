package com.octo.mbcd.consumer.model

import e6.FieldAlias
import e6.FieldMarker

/**
 * Only IsSuccess is mapped; success stays false when it is absent.
 */
class DeleteBookingResponse() {
    @FieldMarker
    @FieldAlias("IsSuccess")
    var success = false
}
