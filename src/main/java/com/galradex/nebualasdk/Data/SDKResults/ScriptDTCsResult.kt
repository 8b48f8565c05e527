/*
 * Result wrapper that pairs BaseResult's error state with a ScriptDTCResultsResponse; only the
 * payload constructor sets data.
 */
package com.galradex.nebualasdk.Data.SDKResults

import com.galradex.nebualasdk.Data.Values.BaseError

class ScriptDTCsResult : BaseResult
{
    // Reading data after an error constructor throws UninitializedPropertyAccessException.
    lateinit var data: ScriptDTCResultsResponse

    constructor(errorMessage: String, errorCode: Int, errorType: BaseError = BaseError.Unknown) : super(
      errorMessage,
      errorCode,
      errorType
    )
    constructor(error: BaseError) : super(error)
    constructor(data: ScriptDTCResultsResponse) : super() {
        this.data = data
    }
}
