/*
 * Integer result codes of a scanner serial-number check, read by getScanSerialNumberMessage.
 */
package com.octo.mbcd.consumer.api.status_response

enum class ScannerStatus(val status: Int) {
    OK(0),
    Error_NotAvailable(1),
    Error_DealerMissing(2),
    Error_InvalidSerialNumber (3)
}
