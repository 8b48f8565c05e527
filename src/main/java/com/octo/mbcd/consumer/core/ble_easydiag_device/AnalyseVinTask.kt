/*
 * Runs one VIN analysis through the shared device SDK and broadcasts the SDK's result under
 * ANALYSE_VIN_RESPONSE with the caller's call id.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import com.octo.mbcd.consumer.api.requestobject.AnalyseVINRequest

class AnalyseVinTask(
    private val deviceId: String,
    private val request: AnalyseVINRequest,
    private val service: EasyDiagConnectionService,
    private val apiCallId: Int
): () -> Unit {
    override fun invoke() {
        // When deviceApi is null nothing is sent, so no response arrives for this call id; null
        // request fields are sent as empty strings, and getUUID reads the service's current serial
        // number list, which SerialNumberListTask sets.
        EasyDiagConnectionService.deviceApi?.let { sdk ->
            service.broadcastApiResponse(
                "ANALYSE_VIN_RESPONSE",
                sdk.analyseVin(
                    deviceId,
                    request.token ?: "",
                    request.VIN ?: "",
                    request.NC1701SerialNumber ?: "",
                    request.scannedSerialNumber ?: "",
                    request.getUUID(service.getSerialNumberList()) ?: "",
                    request.isDeviceInstall
                ),
                apiCallId
            )
        }
    }
}
