package com.galradex.nebualasdk.Data.SDKResults

import com.galradex.nebualasdk.Data.FirmwareVersion
import com.galradex.nebualasdk.Data.Values.BaseError

/**
 * Versions is set from _versions once, at construction. Reassigning _versions later does not
 * change Versions.
 */
class FirmwareListVersionsResult :BaseResult {

    constructor(versions: Array<FirmwareVersion> )
    {
        _versions = versions
        Versions = _versions
    }

    /// <summary>
    /// The errorMessage parameter cannot be null or empty, otherwise an ArgumentException will be thrown. The errorType parameter defaults to BaseError.Unknown.
    /// </summary>
    constructor(errorMessage: String,errorType: BaseError = BaseError.Unknown):super(errorMessage,0,errorType)
    {
        // Failures get an empty array, so callers can iterate without a null check.
        _versions = arrayOf()
        Versions = _versions
    }

    constructor(errorType: BaseError):super(errorType){
        _versions = arrayOf()
        Versions = _versions
    }


    var _versions: Array<FirmwareVersion>

    val Versions : Array<FirmwareVersion>
}
