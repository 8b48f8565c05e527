package com.octo.mbcd.consumer.core.ble_easydiag_device

class SerialNumberListTask(
    private val token: String,
    private val vin: String,
    private val service: EasyDiagConnectionService,
    private val apiCallId: Int
): () -> Unit {
    override fun invoke() {
        // With no SDK or a null wrapper, nothing runs and no response is sent.
        EasyDiagConnectionService.nebulaSdk?.listSerialNumber(token, vin)?.let { wrapper ->
            if (wrapper.getResponse()?.isSuccess() == true) {
                val listSerial = wrapper.getResponse()?.getListSerialNumber()
                // The stored list changes only on success; a failed call keeps the previous list.
                service.setSerialNumberList(listSerial)
            }
            // The response is sent whether or not the call succeeded.
            EasyDiagConnectionService.dispatchApiResponse(service, "LIST_SERIAL_NUMBER_RESPONSE", wrapper, apiCallId)
        }
    }
}
