/*
 * Config file response whose success is computed once from headerConfig being non-empty, ignoring
 * status.
 */
package com.galradex.nebualasdk.Data.Values

import com.galradex.nebualasdk.Data.ConfigFileData

class ConfigFileDetails(
    val status: Int,
    val message: String,
    val file: ConfigFileData,
    val errorCode: Int
)
{
    val success: Boolean = file.headerConfig.size > 0
}
