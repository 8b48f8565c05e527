package com.octo.mbcd.consumer.core.ble_easydiag_device

import com.octo.mbcd.consumer.api.requestobject.HealthCheckOpenRequest

/**
 * Task that opens a health check for the vehicle through the SDK and dispatches the result with
 * sdkRequestId.
 */
class HealthCheckOpenTask(
    private val serialNumber: String,
    private val request: HealthCheckOpenRequest,
    private val service: EasyDiagConnectionService,
    private val sdkRequestId: Int
) : () -> Unit {

    private fun sendOpenHealthCheck() {
        // When nebulaSdk is null the task does nothing and no response is dispatched.
        EasyDiagConnectionService.nebulaSdk?.let { api ->
            EasyDiagConnectionService.dispatchApiResponse(
                service,
                "HEALTH_CHECK_OPEN_RESPONSE",
                api.openHealthCheck(serialNumber,
                    request.token ?: "",
                    request.consumerVehicleId),
                sdkRequestId
            )
        }
    }

    override fun invoke() {
        sendOpenHealthCheck()
    }
}
