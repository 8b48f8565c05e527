/*
 * Submits a read result for a request id through the shared deviceApi, substituting an empty
 * ReadResult when none was given. If that succeeds with a response body and the id is not -1, it
 * starts an OBD2 DTC read whose results go to service.onObd2ReadDtcsResult. On failure it logs the
 * message and passes token, vin, the message and tool info to callApiAction.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import com.galradex.nebualasdk.Data.APIResults.HealthCheckResponse
import com.galradex.nebualasdk.Data.SDKResults.ReadResult
import com.galradex.nebualasdk.Data.forNC1701SN

import app.ble.Logger
import app.ble.DeviceApi

import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.accessToken
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.vin
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.deviceApi
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.serialNumber
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.token

/**
 * Sends the read result via [DeviceApi.submitReadResult]. On success may chain an OBD2 DTC read.
 */
internal class ReadDTCsTask(
    private val requestId: Int,
    private val result: ReadResult?,
    private val service: EasyDiagConnectionService,
) : () -> Unit {
    override fun invoke() {
        // A null deviceApi ends the task with nothing submitted, logged or reported.
        val sdk = deviceApi ?: return
        val res =
            sdk.submitReadResult(
                accessToken,
                token,
                requestId,
                result ?: ReadResult(),
            )
        if (res.ok()) {
            Logger.info(service.getTag(), res.toString())
            val healthId = requestId
            // The id -1 means there is no id to use: for example, requestId -1 still submits the
            // result but never reads DTCs.
            if ((res.response as HealthCheckResponse?) != null && healthId != -1) {
                deviceApi?.let { sdk: DeviceApi ->
                    sdk.readOBD2DTCs(healthId, OnOBD2ReadDTCsRef(service))
                }
            }
        } else {
            Logger.info(service.getTag(), "onError: ${res.responseMessage}")
            val t = token
            val cvc = vin
            val err = res.responseMessage
            // Tool info is tagged with the shared serialNumber; it is null if deviceApi has become
            // null by this point.
            val ti =
                deviceApi?.toolInfo()?.let { it.forNC1701SN(serialNumber) }
            service.callApiAction(t, cvc, err, ti)
        }
    }
}
