/*
 * Sends a health check close call for one serial number through the shared deviceApi, passing 2 as
 * the last argument. It broadcasts that call's result under HEALTH_CHECK_CLOSE_RESPONSE with
 * sdkRequestId, and it runs when invoked as a no-argument function.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import com.octo.mbcd.consumer.api.requestobject.HealthCheckCloseRequest

class HealthCheckCloseTask(
    private val serialNumber: String,
    private val request: HealthCheckCloseRequest,
    private val service: EasyDiagConnectionService,
    private val sdkRequestId: Int
) : () -> Unit {

    private fun sendCloseHealthCheck() {
        // When deviceApi is null, nothing is sent or broadcast, and a null token is passed on as
        // an empty string.
        EasyDiagConnectionService.deviceApi?.let { api ->
            service.broadcastApiResponse(
                "HEALTH_CHECK_CLOSE_RESPONSE",
                api.healthCheck(
                    serialNumber,
                    request.token ?: "",
                    request.healthCheckId,
                    2
                ),
                sdkRequestId
            )
        }
    }

    override fun invoke() {
        sendCloseHealthCheck()
    }
}
