/*
 * Opens a health check through the shared deviceApi in one of two modes. A task built with the
 * secondary constructor calls healthCheckOpen with its own serial number, the request token (empty
 * if null) and vehicle id, then broadcasts the result under the SDK request id. A task built with
 * only an id opens with the shared access token and token instead. It then stores the returned
 * health check id in obdRequestId and starts a parameter read, or on error passes the shared
 * token, vin, message and tool info to callApiAction.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import app.ble.Logger

import com.galradex.nebualasdk.Data.APIResults.HealthCheckOpenResponse
import com.octo.mbcd.consumer.api.requestobject.HealthCheckOpenRequest

import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.accessToken
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.deviceApi
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.getToolInfo
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.obdRequestId
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.token
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.vin

/** Opens a health check and, on success, reads the parameters. */
internal class HealthCheckOpenTask(
    private val requestId: Int,
    private val service: EasyDiagConnectionService,
) : () -> Unit, HealthcheckTask {
    /**
     * Both fields keep these defaults under the primary constructor; a null request is what
     * selects the second mode in invoke.
     */
    private var serialNumber: String = ""
    private var request: HealthCheckOpenRequest? = null

    constructor(
        serialNumber: String,
        request: HealthCheckOpenRequest,
        service: EasyDiagConnectionService,
        sdkRequestId: Int
    ) : this(sdkRequestId, service) {
        this.serialNumber = serialNumber
        this.request = request
    }

    override fun sendOpenResponse() {
        // If the task was built without a request, there is nothing to send and the call returns
        // quietly.
        val request = request ?: return
        deviceApi?.let { api ->
            service.broadcastApiResponse(
                "HEALTH_CHECK_OPEN_RESPONSE",
                api.healthCheckOpen(serialNumber,
                    request.token ?: "",
                    request.consumerVehicleId),
                requestId
            )
        }
    }

    /**
     * Runs only when the SDK is set; a null SDK or null result returns without logging or
     * dispatching anything. A task built from a request sends the open response instead.
     */
    override fun invoke() {
        if (request != null) {
            sendOpenResponse()
            return
        }
        val result =
            deviceApi?.healthCheckOpen(
                accessToken,
                token,
                requestId,
            ) ?: return
        // A successful result with a null response is logged, but it neither updates obdRequestId
        // nor starts a parameter read.
        if (result.ok()) {
            Logger.info(service.getTag(), result.toString())
            (result.response as HealthCheckOpenResponse?)?.let { resp ->
                obdRequestId = resp.healthCheckId
                // Parameter results reach service.onReadParametersResult through
                // OnReadParametersResultRef.
                deviceApi?.let { it.readParameters(completionHandler = OnReadParametersResultRef(service)) }
            }
        } else {
            Logger.info(service.getTag(), "onError: ${result.responseMessage}")
            val t = token
            val cvc = vin
            val err = result.responseMessage
            val ti = getToolInfo()
            service.callApiAction(t, cvc, err, ti)
        }
    }
}
