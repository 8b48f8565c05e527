/*
 * Passes each motion read status result straight to EasyDiagConnectionService.onReadMotionResult,
 * as a function object that holds the service.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import com.galradex.nebualasdk.Data.SDKResults.MotionReadStatusResult

class MotionReadStatusRef(
    private val service: EasyDiagConnectionService
) : (MotionReadStatusResult) -> Unit {

    private fun handleMotionReadStatus(result: MotionReadStatusResult) {
        service.onReadMotionResult(result)
    }

    override fun invoke(p1: MotionReadStatusResult) {
        handleMotionReadStatus(p1)
    }
}
