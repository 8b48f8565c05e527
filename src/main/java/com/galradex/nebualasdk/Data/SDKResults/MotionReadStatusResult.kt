package com.galradex.nebualasdk.Data.SDKResults

import com.galradex.nebualasdk.Data.Values.BaseError
import com.galradex.nebualasdk.Data.Values.MotionStatus

/**
 * Success is only built through the status constructor.
 */
class MotionReadStatusResult : BaseResult{

    /// <summary>
    /// The errorMessage parameter cannot be null or empty. The errorType parameter defaults to BaseError.Unknown.
    /// </summary>
    constructor(errorMessage: String, errorType: BaseError = BaseError.Unknown):super(errorMessage,0,errorType)
    {
        // Failures report MotionStatus.Unknown.
        motionStatus = MotionStatus.Unknown
    }

    constructor(error: BaseError):super(error)
    {
        motionStatus = MotionStatus.Unknown
    }

    /**
     * Builds a success; the first assignment is overwritten.
     */
    constructor(motionStatus: MotionStatus)
    {
        this.motionStatus = MotionStatus.Unknown
        this.motionStatus = motionStatus
    }

    var motionStatus : MotionStatus
}
