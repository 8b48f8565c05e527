/*
 * Receives the token validation result that decides whether a background reading goes ahead. On
 * success it initialises the SDK, then asks for the VIN at once if a device is already connected,
 * or otherwise starts a BLE scan when serial numbers are listed. Every other outcome logs a reason
 * and clears readingInBackground, so the flag never stays set after a dead end.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import app.ble.Logger
import com.octo.mbcd.consumer.model.ValidateResponse
import kotlinx.coroutines.flow.FlowCollector

class BackgroundScanValidateHandler(
    private val service: EasyDiagConnectionService
) : FlowCollector<ValidateResponse> {

    override suspend fun emit(value: ValidateResponse) {
        checkAndDoReading(value)
    }

    private suspend fun checkAndDoReading(response: ValidateResponse) {
        // isSuccess is nullable, so a null value counts as failure and takes the else branch.
        if (response.isSuccess == true) {
            service.initNebulaSdk()

            if (EasyDiagConnectionService.isDeviceConnected()) {
                service.requestReadVin()
            } else {
                val serialNumbers = service.getSerialNumberList()
                // A null list and an empty list are treated alike, and no scan starts.
                if (serialNumbers.isNullOrEmpty()) {
                    Logger.instance.log(service.getTag(), "Can't run background scan: no serial number listed")
                    EasyDiagConnectionService.readingInBackground = false
                } else {
                    // The disconnected flag is set before the scan for the device starts.
                    EasyDiagConnectionService.ignoreNextDisconnection = true
                    service.scanBle()
                }
            }
        } else {
            Logger.instance.log(service.getTag(), "Can't run background scan: validate token not successful")
            EasyDiagConnectionService.readingInBackground = false
        }
    }
}
