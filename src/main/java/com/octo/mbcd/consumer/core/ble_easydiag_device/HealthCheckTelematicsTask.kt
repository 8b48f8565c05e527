/*
 * Submits a read result for one serial number and health check through the shared deviceApi. It
 * broadcasts the returned value under HEALTH_CHECK_TELEMATICS_DATA_RESPONSE with sdkRequestId, and
 * it runs when invoked as a no-argument function.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import com.galradex.nebualasdk.Data.SDKResults.ReadResult
import com.octo.mbcd.consumer.api.requestobject.HealthCheckTelematicsDataRequest

class HealthCheckTelematicsTask(
    private val serialNumber: String,
    private val request: HealthCheckTelematicsDataRequest,
    private val service: EasyDiagConnectionService,
    private val sdkRequestId: Int
) : () -> Unit {

    private fun sendTelematicsData() {
       // A null deviceApi skips everything, a null token becomes an empty string, and a null
       // readResult is replaced by a newly built ReadResult.
       EasyDiagConnectionService.deviceApi?.let { api ->
           service.broadcastApiResponse(
               "HEALTH_CHECK_TELEMATICS_DATA_RESPONSE",
               api.submitReadResult(
                   serialNumber,
                   request.token ?: "",
                   request.healthCheckId,
                   request.readResult ?: ReadResult()
               ),
               sdkRequestId
           )
       }
    }

    override fun invoke() {
        sendTelematicsData()
    }
}
