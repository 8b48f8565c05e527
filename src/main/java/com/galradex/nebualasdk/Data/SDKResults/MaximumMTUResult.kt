/*
 * Result carrying an MTU value; every constructor except the Int one sets it to 20, failure
 * results included.
 */
package com.galradex.nebualasdk.Data.SDKResults

import com.galradex.nebualasdk.Data.Values.BaseError

class MaximumMTUResult : BaseResult {

    constructor()
    {
        MTU = 20
    }

    constructor(errorMessage: String, errorType: BaseError = BaseError.Unknown):super(errorMessage,0, errorType)
    {
        MTU = 20
    }

    constructor(errorType: BaseError):super(errorType)
    {
        MTU = 20
    }
    constructor(mtu: Int)
    {
        MTU = mtu
    }

    var MTU:Int
        /**
         * Only constructors can set it.
         */
        private set
}
