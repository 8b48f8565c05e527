/*
 * Holds a device connection outcome; each internal constructor sets one of tool info, status or
 * failure reason, leaving the rest at their defaults.
 */
package com.galradex.nebualasdk.Data

import exceptions.ArgumentException as InvalidArgumentException

/// <summary>
/// Device Connection Status
/// </summary>
class DeviceConnectionStatus {
    var reason = "";
    var toolInfo: ToolInfo = ToolInfo(CommandResponse(emptyList()));
    var status: ConnectionStatus = ConnectionStatus.Connected;


    internal constructor(toolInfo : ToolInfo) {
        this.toolInfo = toolInfo;
    }

    internal constructor(status: ConnectionStatus) {
        this.status = status;
    }

    /**
     * Only this constructor sets Failed, and it rejects an empty reason.
     */
    internal constructor(reason: String) {
        if (reason == "") {
            throw InvalidArgumentException("Reason cannot be empty.", "reason");
        }
        status = ConnectionStatus.Failed;
        this.reason = reason;
    }
}
