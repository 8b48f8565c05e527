package com.octo.mbcd.consumer.core.ble_easydiag_device

import com.galradex.nebualasdk.Data.APIResults.HealthCheckResponse
import com.galradex.nebualasdk.Data.SDKResults.ReadResult
import com.galradex.nebualasdk.Data.forNC1701SN

import app.ble.Logger
import ble.NebulaApi

import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.accessToken
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.cachedVin
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.nebulaSdk
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.serialNumber
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.token

/**
 * Sends the read result via [NebulaApi.sendHealthCheck]. On success may chain an OBD2 DTC read.
 */
internal class ReadDTCsTask(
    private val requestId: Int,
    private val result: ReadResult?,
    private val service: EasyDiagConnectionService,
) : () -> Unit {
    override fun invoke() {
        // The SDK is read once here and used for the send; the later read is separate and may find
        // it cleared.
        val sdk = nebulaSdk ?: return
        val res =
            sdk.sendHealthCheck(
                accessToken,
                token,
                requestId,
                result ?: ReadResult(),
            )
        if (res.ok()) {
            Logger.info(service.TAG, res.toString())
            // The OBD2 read uses the request id given to this task, not an id from the response.
            val healthId = requestId
            // The chained read needs a non-null response and a request id other than -1; otherwise
            // success stops here.
            if ((res.response as HealthCheckResponse?) != null && healthId != -1) {
                nebulaSdk?.let { sdk: NebulaApi ->
                    sdk.readOBD2DTCs(healthId, OnOBD2ReadDTCsRef(service))
                }
            }
        } else {
            Logger.info(service.TAG, "onError: ${res.responseMessage}")
            val t = token
            val cvc = cachedVin
            val err = res.responseMessage
            // Like the open failure path, tool info may be null and is still dispatched with the
            // error.
            val ti =
                nebulaSdk?.getToolInfo()?.let { it.forNC1701SN(serialNumber) }
            service.dispatchToolInfoForApi(t, cvc, err, ti)
        }
    }
}
