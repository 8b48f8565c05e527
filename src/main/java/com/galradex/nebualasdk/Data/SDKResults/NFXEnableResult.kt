package com.galradex.nebualasdk.Data.SDKResults

import com.galradex.nebualasdk.Data.Values.BaseError
import com.galradex.nebualasdk.Data.Values.NFXEnableResultType

/**
 * Result is NFXEnableResultType.Unknown on every failure, so Unknown alone does not tell a failure
 * apart from a success that reports Unknown. Check Success as well.
 */
class NFXEnableResult:BaseResult{

    /// <summary>
    /// The errorMessage parameter cannot be null or empty, otherwise an ArgumentException will be thrown. The errorType parameter defaults to BaseError.Unknown.
    /// </summary>
    constructor(errorMessage: String, errorType: BaseError = BaseError.Unknown):super(errorMessage,0, errorType)
    {
        Result = NFXEnableResultType.Unknown
    }

    /// <summary>
    /// The errorType parameter cannot be null or empty
    /// </summary>
    constructor(error: BaseError):super(error)
    {
        Result = NFXEnableResultType.Unknown
    }

    /**
     * Builds a success; the first assignment is overwritten.
     */
    constructor(result: NFXEnableResultType)
    {
        Result =NFXEnableResultType.Unknown
        Result = result
    }

    public var Result: NFXEnableResultType
}
