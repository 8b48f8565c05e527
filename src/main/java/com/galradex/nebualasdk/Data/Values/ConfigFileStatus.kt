package com.galradex.nebualasdk.Data.Values

public enum class ConfigFileStatus(val value: Int)
{
    CURRENT_CONFIG_FILE_ERROR(0),                    // The current config file check resulted in an error
    CURRENT_CONFIG_FILE_GENERIC(1),
    CURRENT_CONFIG_FILE_DOWNLOADED(2),
    CURRENT_CONFIG_FILE_DOWNLOADED_AND_NFX(3),
    /**
     * Int.MAX_VALUE holds codes that match none of the defined values.
     */
    UNKNOWN_STATUS_CODE(Int.MAX_VALUE)

}
