package com.galradex.nebualasdk.Data

import exceptions.InvalidArgumentException

/// <summary>
/// Device Connection Status
/// </summary>
internal class DeviceConnectionStatus {
    var Reason = "";
    /**
     * Default built from an empty response, so it holds a failed response unless a ToolInfo is
     * passed in.
     */
    var ToolInfo: ToolInfo = ToolInfo(CommandResponse(emptyList()));
    /**
     * Defaults to Connected; only the reason constructor sets Failed.
     */
    var Status: ConnectionStatus = ConnectionStatus.Connected;


    internal constructor(toolInfo : ToolInfo) {
        ToolInfo = toolInfo;
    }

    internal constructor(status: ConnectionStatus) {
        Status = status;
    }

    internal constructor(reason: String) {
        // An empty reason throws, so Failed always carries an explanation.
        if (reason == "") {
            throw InvalidArgumentException("Reason cannot be empty.", "reason");
        }
        Status = ConnectionStatus.Failed;
        Reason = reason;
    }
}
