/*
 * Decides whether a held config-file download result may go on to the service, based on the
 * vehicle's motion reading.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import com.galradex.nebualasdk.Data.SDKResults.ConfigurationFileDownloadResult
import com.galradex.nebualasdk.Data.SDKResults.MotionReadStatusResult
import com.galradex.nebualasdk.Data.Values.MotionStatus

class MotionStatusCheck(
    private val service: EasyDiagConnectionService,
    private val configurationFileDownloadResult: ConfigurationFileDownloadResult
): (MotionReadStatusResult) -> Unit {
    override fun invoke(p1: MotionReadStatusResult) {
        // Any status other than InMotion, including unknown ones, lets the stored result through.
        // Only InMotion blocks it.
        if (p1.motionStatus != MotionStatus.InMotion) {
            service.onConfigFileDownloadResult(configurationFileDownloadResult)
        } else {
            // The download result is dropped here. The service gets only an error carrying the
            // motion read's own error type and code.
            service.broadcastError(
                "ReadMotionStatus.VehicleInMotion", p1.errorType, p1.errorCode
            )
        }
    }
}
