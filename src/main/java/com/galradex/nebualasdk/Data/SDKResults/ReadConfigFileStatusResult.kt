/*
 * Wraps a ConfigFileStatus in a BaseResult and derives errorType from that status, or records a
 * failure message with UNKNOWN_STATUS_CODE as its status.
 */
package com.galradex.nebualasdk.Data.SDKResults

import com.galradex.nebualasdk.Data.Values.BaseError
import com.galradex.nebualasdk.Data.Values.ConfigFileStatus

class ReadConfigFileStatusResult: BaseResult {
    constructor(status: ConfigFileStatus) : super() {
        this.status = status

        // The when is exhaustive over the enum, so a new ConfigFileStatus value fails to compile
        // until it is mapped here; the three CURRENT_CONFIG_FILE success states all map to OK.
        val e: BaseError = when (status) {
            ConfigFileStatus.CURRENT_CONFIG_FILE_ERROR -> {
                BaseError.ConfigFileErrorOccurred
            }
            ConfigFileStatus.CURRENT_CONFIG_FILE_GENERIC -> {
                BaseError.OK
            }
            ConfigFileStatus.CURRENT_CONFIG_FILE_DOWNLOADED -> {
                BaseError.OK
            }
            ConfigFileStatus.CURRENT_CONFIG_FILE_DOWNLOADED_AND_NFX -> {
                BaseError.OK
            }
            ConfigFileStatus.UNKNOWN_STATUS_CODE -> {
                BaseError.Unknown
            }
        }

        errorType = e
    }
    constructor(message: String, errorType: BaseError = BaseError.Unknown) : super(message, 0, errorType) {
        status = ConfigFileStatus.UNKNOWN_STATUS_CODE
    }

    lateinit var status: ConfigFileStatus
}
