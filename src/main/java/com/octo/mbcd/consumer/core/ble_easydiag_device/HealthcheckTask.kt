package com.octo.mbcd.consumer.core.ble_easydiag_device

/**
 * A health-check task that can send the open response back to the app.
 */
interface HealthcheckTask {
    fun sendOpenResponse()
}
