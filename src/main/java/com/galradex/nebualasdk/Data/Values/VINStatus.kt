/*
 * VIN read outcomes, each mapped by VINReadResult to a BaseError constant.
 */
package com.galradex.nebualasdk.Data.Values

public enum class VINStatus
{
    Okay,
    IgnitionOff,
    NotPresentOrInvalid,
    NoEcuReplied
}
