/*
 * Handles a failed token validation for a background scan by logging the throwable's message under
 * the service tag and clearing the shared readingInBackground flag on EasyDiagConnectionService.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import app.ble.Logger
import com.octo.mbcd.consumer.model.ValidateResponse
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.FlowCollector

class BackgroundScanValidateErrorHandler(
    private val service: EasyDiagConnectionService
) : (FlowCollector<ValidateResponse>, Throwable, Continuation<Unit>) -> Any {

    override fun invoke(
        p1: FlowCollector<ValidateResponse>,
        throwable: Throwable,
        continuation: Continuation<Unit>
    ): Any {
        Logger.instance.log(service.getTag(), "Can't run background scan: validate token error: ${throwable.message}")
        EasyDiagConnectionService.readingInBackground = false
        // The collector and continuation arguments go unused, and the Any-typed result is always
        // Unit.
        return Unit
    }
}
