/*
 * Connection lifecycle states, each carrying an integer code in state.
 */
package com.galradex.nebualasdk.Data

/// <summary>
/// ConnectionStatus
/// </summary>
enum class ConnectionStatus(val state: Int) {
    Disconnected(0),
    Connecting(1),
    Connected(2),
    Disconnecting(3),
    Reconnecting(4),
    Failed(999)
}
