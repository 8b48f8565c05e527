/*
 * Scanning states: idle variants with reasons, active scanning variants and failures.
 */
package com.galradex.nebualasdk.Data.Values

public enum class ScanningStatus
{
    Idle,
    IdleIsConnecting,
    IdleUserRequested,
    IdleTimedOut,
    IdleDeviceNotReady,
    Scanning,
    ScanningFromPreviousRequest,
    Failed,
    FailedApplicationRegistration

}
