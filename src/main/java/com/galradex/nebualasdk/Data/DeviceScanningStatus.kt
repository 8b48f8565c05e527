/*
 * Holds a scanning state plus a failure reason; the two constructors split the cases so that
 * neither builds Failed without a non-empty reason.
 */
package com.galradex.nebualasdk.Data

import com.galradex.nebualasdk.Data.Values.ScanningStatus

import exceptions.ArgumentException as InvalidArgumentException

/// <summary>
/// DeviceScanningStatus
/// </summary>
class DeviceScanningStatus {

    var status :ScanningStatus = ScanningStatus.Idle
    var reason :String = ""

    constructor(status :ScanningStatus) {
        // Failed is rejected here; the reason constructor sets Failed itself.
        if (status == ScanningStatus.Failed) {
            throw InvalidArgumentException("This constructor cannot set a {nameof(ScanningStatus)} of '{status}'.", "status");
        }

        this.status = status;
    }

    constructor(reason :String) {

        if (reason == "") {
            throw InvalidArgumentException("Reason cannot be empty.", "reason");
        }

        status = ScanningStatus.Failed;
        this.reason = reason;
    }
}
