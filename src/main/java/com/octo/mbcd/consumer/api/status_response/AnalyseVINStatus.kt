/*
 * Integer result codes of a VIN analysis, matched by status value in ResponseMessage; any value
 * not listed, such as 4, reaches its fallback branches.
 */
package com.octo.mbcd.consumer.api.status_response

enum class AnalyseVINStatus(val status: Int) {
    VINEmpty(0),
    VINInvalid(1),
    VINUnknown(2),
    MultipleModels(3),
    VehicleRequiresIdentification(6),
    ConfigFileRequired(7),
    ConfigFileVerificationRequired(8),
    DeviceInstallationRequired(9),
    ConfigFileSupplied(10),
    ScannerNotAuthorised(11),
    VehicleHasCreatedNoDiagnostics(12),
    VoucherRejected(-1),
    Error_InvalidSerialNumber(14),
    UnknownDealerScanner(15),
    VehicleNotAuthorised(16),
}
