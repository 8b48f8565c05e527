/*
 * Config file installation result; the message constructor always passes error code 0 to
 * BaseResult.
 */
package com.galradex.nebualasdk.Data.Values

import com.galradex.nebualasdk.Data.SDKResults.BaseResult

public class InstallConfigFileResult : BaseResult
{
    public constructor() : super()
    public constructor(error: String, errorType: BaseError = BaseError.Unknown) : super(
        error,
        0,
        errorType
    )
}
