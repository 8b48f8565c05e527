package com.octo.mbcd.consumer.core.ble_easydiag_device

import com.galradex.nebualasdk.Data.SDKResults.ConfigurationFileDownloadResult

class ConfigFileDownloadHandler(
    private val isMotionSensorOn: Boolean,
    private val service: EasyDiagConnectionService
): (ConfigurationFileDownloadResult) -> Unit {

    override fun invoke(p1: ConfigurationFileDownloadResult) {
        // With the motion sensor on, the download result waits for a motion read; if the SDK is
        // null, nothing is dispatched.
        if (isMotionSensorOn) {
            // The vehicle's motion status is read first; the result is only handled when it is not moving
            EasyDiagConnectionService.deviceApi?.readMotionStatus(MotionStatusCheck(service, p1))
        } else {
            service.onConfigFileDownloadResult(p1)
        }
    }
}
