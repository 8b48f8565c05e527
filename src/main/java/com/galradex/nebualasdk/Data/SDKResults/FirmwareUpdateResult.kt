/*
 * Result of a firmware update: the empty constructor means success, and the other two build
 * failures through BaseResult's checks.
 */
package com.galradex.nebualasdk.Data.SDKResults

import com.galradex.nebualasdk.Data.Values.BaseError

class FirmwareUpdateResult :BaseResult{

    constructor( )
    {
    }

    constructor(errorType: BaseError):super(errorType)
    {
    }

    constructor(errorMessage: String, errorType: BaseError = BaseError.Unknown):super(errorMessage,0, errorType)
    {
    }
}
