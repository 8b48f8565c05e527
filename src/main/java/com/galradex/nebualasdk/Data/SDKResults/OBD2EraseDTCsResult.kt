/*
 * Result of erasing DTCs with no payload: the no-argument constructor signals success, and the
 * other two signal failure.
 */
package com.galradex.nebualasdk.Data.SDKResults

import com.galradex.nebualasdk.Data.Values.BaseError

class OBD2EraseDTCsResult:BaseResult {

    constructor()
    {
    }


    constructor(errorMessage: String, errorType: BaseError = BaseError.Unknown):super(errorMessage,0, errorType)
    {
    }


    constructor(error: BaseError):super(error)
    {

    }
}
