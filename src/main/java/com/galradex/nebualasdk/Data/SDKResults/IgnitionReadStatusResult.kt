package com.galradex.nebualasdk.Data.SDKResults

import com.galradex.nebualasdk.Data.Values.BaseError
import com.galradex.nebualasdk.Data.Values.IgnitionStatus

/**
 * Success is only built through the status constructor, since there is no no-argument constructor.
 */
class IgnitionReadStatusResult:BaseResult {

    /// <summary>
    /// The errorMessage parameter cannot be null or empty. The errorType parameter defaults to BaseError.Unknown.
    /// </summary>
    constructor(errorMessage: String, errorType: BaseError = BaseError.Unknown):super(errorMessage,0,errorType)
    {
        // Failures report Undetermined, so the status field is never left unset.
        ignitionStatus = IgnitionStatus.Undetermined
    }

    /// <summary>
    /// The errorType parameter cannot be null or empty.
    /// </summary>
    constructor(error: BaseError):super(error)
    {
        ignitionStatus = IgnitionStatus.Undetermined
    }

    /**
     * Builds a success holding the given status. The first assignment is overwritten by the
     * second.
     */
    constructor(ignitionStatus: IgnitionStatus)
    {
        this.ignitionStatus = IgnitionStatus.Undetermined
        this.ignitionStatus = ignitionStatus
    }

    var ignitionStatus : IgnitionStatus
}
