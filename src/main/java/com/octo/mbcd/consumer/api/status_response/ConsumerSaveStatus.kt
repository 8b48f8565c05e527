/*
 * Integer result codes of a consumer save, each held in status.
 */
package com.octo.mbcd.consumer.api.status_response

enum class ConsumerSaveStatus(val status: Int) {
    Success(0),
    AccountNotAvailable(1),
    AccountNotAvailableMECH5(2)
}
