package com.octo.mbcd.consumer.core.ble_easydiag_device

import com.octo.mbcd.consumer.api.requestobject.AnalyseVINRequest

class AnalyseVinTask(
    private val deviceId: String,
    private val request: AnalyseVINRequest,
    private val service: EasyDiagConnectionService,
    private val apiCallId: Int
): () -> Unit {
    override fun invoke() {
        // With no SDK, no analysis runs and no response is sent.
        EasyDiagConnectionService.nebulaSdk?.let { sdk ->
            EasyDiagConnectionService.dispatchApiResponse(
                service, "ANALYSE_VIN_RESPONSE",
                sdk.analyseVin(
                    deviceId,
                    request.getToken() ?: "",
                    request.getVIN() ?: "",
                    request.getNC1701SerialNumber() ?: "",
                    request.getScannedSerialNumber() ?: "",
                    request.getUUID(service.serialNumberList),
                    request.isDeviceInstall
                ),
                apiCallId
            )
        }
    }
}
