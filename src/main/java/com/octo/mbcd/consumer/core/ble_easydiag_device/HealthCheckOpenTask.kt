package com.octo.mbcd.consumer.core.ble_easydiag_device

import app.ble.Logger

import com.galradex.nebualasdk.Data.APIResults.HealthCheckOpenResponse
import com.galradex.nebualasdk.Data.forNC1701SN

import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.accessToken
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.cachedVin
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.nebulaSdk
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.obdRequestId
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.serialNumber
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.token

/** Opens a health check and, on success, reads the parameters. */
internal class HealthCheckOpenTask(
    private val requestId: Int,
    private val service: EasyDiagConnectionService,
) : () -> Unit {
    /**
     * Runs only when the SDK is set; a null SDK or null result returns without logging or
     * dispatching anything.
     */
    override fun invoke() {
        val result =
            nebulaSdk?.openHealthCheck(
                accessToken,
                token,
                requestId,
            ) ?: return
        if (result.ok()) {
            Logger.info(service.TAG, result.toString())
            (result.response as HealthCheckOpenResponse?)?.let { resp ->
                obdRequestId = resp.healthCheckId
                // The health check id is stored before reading parameters, so the parameter
                // callback sees the id of this open.
                nebulaSdk?.let { it.readParameters(callback = OnReadParametersResultRef(service)) }
            }
        } else {
            Logger.info(service.TAG, "onError: ${result.responseMessage}")
            // Token, VIN and serial number are read from the shared companion state at failure
            // time, not when the task was built.
            val t = token
            val cvc = cachedVin
            val err = result.responseMessage
            // Tool info stays null when the SDK or its tool info is absent, and it is still
            // dispatched with the error.
            val ti = nebulaSdk?.getToolInfo()?.let { it.forNC1701SN(serialNumber) }
            service.dispatchToolInfoForApi(t, cvc, err, ti)
        }
    }
}
