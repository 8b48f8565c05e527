/*
 * Four ignition states, with Undetermined kept apart from Unknown.
 */
package com.galradex.nebualasdk.Data.Values

public enum class IgnitionStatus
{
    On,
    Off,
    Undetermined,
    Unknown
}
