/*
 * Fetches the serial numbers for a token and VIN through the shared SDK, caches them on the
 * service on success, and broadcasts the result.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

class SerialNumberListTask(
    private val token: String,
    private val vin: String,
    private val service: EasyDiagConnectionService,
    private val apiCallId: Int
): () -> Unit {
    override fun invoke() {
        // Nothing is broadcast if deviceApi is null or listSerialNumbers returns null.
        EasyDiagConnectionService.deviceApi?.listSerialNumbers(token, vin)?.let { wrapper ->
            if (wrapper.response?.isSuccess == true) {
                val listSerial = wrapper.response?.listSerialNumber
                // Only a successful response replaces the stored list, and the value it stores may
                // be null.
                service.setSerialNumberList(listSerial)
            }
            // This broadcast runs on failure too, so the caller hears back whenever a wrapper
            // exists.
            service.broadcastApiResponse("LIST_SERIAL_NUMBER_RESPONSE", wrapper, apiCallId)
        }
    }
}
