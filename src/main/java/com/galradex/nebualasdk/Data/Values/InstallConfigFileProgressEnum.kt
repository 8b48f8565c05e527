/*
 * Stages of installing a config file, numbered 1 to 4 in order.
 */
package com.galradex.nebualasdk.Data.Values

public enum class InstallConfigFileProgressEnum(val value: Int)
{
    START_IDENTIFY(1),
    START_DOWNLOAD(2),
    START_INSTALL(3),
    START_VERIFY(4)
}
