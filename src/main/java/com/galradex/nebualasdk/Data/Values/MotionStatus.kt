/*
 * Four vehicle motion states, with Undetermined kept apart from Unknown.
 */
package com.galradex.nebualasdk.Data.Values

public enum class MotionStatus
{
    Stationary,
    InMotion,
    Undetermined,
    Unknown
}
