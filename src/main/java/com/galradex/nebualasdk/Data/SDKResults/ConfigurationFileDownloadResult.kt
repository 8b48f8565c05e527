package com.galradex.nebualasdk.Data.SDKResults

import com.galradex.nebualasdk.Data.Values.BaseError
import com.galradex.nebualasdk.Data.Values.ConfigFileStatus

/**
 * Status is UNKNOWN_STATUS_CODE except when the four-argument constructor supplies one.
 */
class ConfigurationFileDownloadResult : BaseResult {

    constructor()
    {
        status = ConfigFileStatus.UNKNOWN_STATUS_CODE
    }

    /// <summary>
    /// The errorMessage parameter cannot be null or empty, otherwise an ArgumentException will be thrown. The errorType parameter defaults to BaseError.Unknown.
    /// </summary>
    constructor(errorMessage: String, errorCode:Int, errorType:BaseError = BaseError.Unknown):super(errorMessage, errorCode, errorType)
    {
        status = ConfigFileStatus.UNKNOWN_STATUS_CODE
    }

    /// <summary>
    /// The errorType parameter cannot be null or empty.
    /// </summary>
    constructor(error: BaseError):super(error)
    {
        status = ConfigFileStatus.UNKNOWN_STATUS_CODE
    }

    /**
     * Builds a failure that also carries a status. Success is still false because the message
     * constructor runs first.
     */
    constructor(errorMessage: String, errorCode:Int, errorType: BaseError, status: ConfigFileStatus):super(errorMessage, errorCode,errorType)
    {
        this.status = ConfigFileStatus.UNKNOWN_STATUS_CODE
        this.status = status
    }

    public var status: ConfigFileStatus
}
