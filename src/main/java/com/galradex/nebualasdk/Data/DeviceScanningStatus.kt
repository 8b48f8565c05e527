package com.galradex.nebualasdk.Data

import com.galradex.nebualasdk.Data.Values.ScanningStatus

import exceptions.InvalidArgumentException

/// <summary>
/// DeviceScanningStatus
/// </summary>
internal class DeviceScanningStatus {

    var Status :ScanningStatus = ScanningStatus.Idle
    var Reason :String = ""

    constructor(status :ScanningStatus) {
        // Failed is rejected here because it must come with a reason through the other
        // constructor.
        if (status == ScanningStatus.Failed) {
            throw InvalidArgumentException("This constructor cannot set a {nameof(ScanningStatus)} of '{status}'.", "status");
        }

        Status = status;
    }

    constructor(reason :String) {

        // An empty reason throws, so every Failed status has a non-empty Reason.
        if (reason == "") {
            throw InvalidArgumentException("Reason cannot be empty.", "reason");
        }

        Status = ScanningStatus.Failed;
        Reason = reason;
    }
}
