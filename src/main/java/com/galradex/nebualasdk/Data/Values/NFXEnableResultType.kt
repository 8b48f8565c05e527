/*
 * Possible outcomes of enabling NFX, including firmware and support failures.
 */
package com.galradex.nebualasdk.Data.Values

public enum class NFXEnableResultType
{
    OK,
    IncorrectFirmwareVersion,
    NotSupported,
    Unknown
}
