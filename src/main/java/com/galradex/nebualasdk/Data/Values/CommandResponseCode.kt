/*
 * Enumerates the outcome kinds of executing a device command.
 */
package com.galradex.nebualasdk.Data.Values

public enum class CommandResponseCode
{
    OK,
    TimeoutExecutingCommand,
    CRCError,
    CommandFailed,
    DeviceCrashed,
    MissingConfigFile
}
