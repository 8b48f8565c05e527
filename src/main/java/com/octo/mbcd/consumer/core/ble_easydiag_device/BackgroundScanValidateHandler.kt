package com.octo.mbcd.consumer.core.ble_easydiag_device

import app.ble.Logger
import com.octo.mbcd.consumer.model.ValidateResponse
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the token validation result and decides how the background read proceeds.
 */
class BackgroundScanValidateHandler(
    private val service: EasyDiagConnectionService
) : FlowCollector<ValidateResponse> {

    override suspend fun emit(value: ValidateResponse) {
        checkAndDoReading(value)
    }

    private suspend fun checkAndDoReading(response: ValidateResponse) {
        // A null isSuccess counts as failure, same as false.
        if (response.isSuccess == true) {
            // The SDK is initialised before either branch, so both the VIN read and the device
            // read run against an initialised SDK.
            EasyDiagConnectionService.dispatchInitSdk(service)

            if (EasyDiagConnectionService.isDeviceConnected()) {
                EasyDiagConnectionService.dispatchReadVin(service)
            } else {
                val serialNumbers = service.getSerialNumberList()
                // With no serial numbers there is nothing to look for, so the background-reading
                // flag is cleared and the scan ends.
                if (serialNumbers.isNullOrEmpty()) {
                    Logger.instance.log(service.tagConnectionService(), "Can't run background scan: no serial number listed")
                    EasyDiagConnectionService.setReadingInBackground(false)
                } else {
                    // The disconnected flag is set before readInBackgroundDevice starts.
                    EasyDiagConnectionService.setDisconnectedFlag(true)
                    service.readInBackgroundDevice()
                }
            }
        } else {
            Logger.instance.log(service.tagConnectionService(), "Can't run background scan: validate token not successful")
            // Clears the flag so a failed validation does not leave the service marked as reading.
            EasyDiagConnectionService.setReadingInBackground(false)
        }
    }
}
