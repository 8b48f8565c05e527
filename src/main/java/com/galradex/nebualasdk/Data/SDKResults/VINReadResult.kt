/*
 * Turns a VIN read outcome into a BaseResult. The payload constructor derives success, errorType
 * and the message from the VINStatus and VIN, while both error constructors leave vinStatus at
 * IgnitionOff.
 */
package com.galradex.nebualasdk.Data.SDKResults

import com.galradex.nebualasdk.Data.Values.BaseError
import com.galradex.nebualasdk.Data.Values.VINStatus

class VINReadResult : BaseResult
{
    // The enum is referenced by its full name where the property of the same name would shadow it
    var vinStatus: VINStatus = com.galradex.nebualasdk.Data.Values.VINStatus.IgnitionOff
    var vin: String? = null

    constructor(errorMessage: String, errorType: BaseError = BaseError.Unknown) : super(
        errorMessage,
        0,
        errorType
    )
    {
        this.vinStatus = com.galradex.nebualasdk.Data.Values.VINStatus.IgnitionOff
    }

    constructor(error: BaseError) : super(error)
    {
        this.vinStatus = com.galradex.nebualasdk.Data.Values.VINStatus.IgnitionOff
    }

    constructor(vinStatus: VINStatus, vin: String? = null) : super()
    {
        this.vinStatus = vinStatus
        this.vin = vin

        // Success needs a 17-character VIN whatever the status, so Okay with a 16-character VIN is
        // unsuccessful while errorType stays OK.
        success = (vin != null && vin.length == 17)
        // This when is used as an expression, so it must cover every VINStatus; adding a constant
        // needs a new branch here.
        errorType = when (this.vinStatus) {
            com.galradex.nebualasdk.Data.Values.VINStatus.Okay -> BaseError.OK
            com.galradex.nebualasdk.Data.Values.VINStatus.IgnitionOff -> BaseError.VINReadIgnitionOff
            com.galradex.nebualasdk.Data.Values.VINStatus.NotPresentOrInvalid -> BaseError.VINReadNotPresentOrInvalid
            com.galradex.nebualasdk.Data.Values.VINStatus.NoEcuReplied -> BaseError.VINReadNoEcuReplied
        }
        if (!success) {
            // The enum name forms the message, for example "ReadVINRequest.NoEcuReplied".
            errorMessage = "ReadVINRequest." + this.vinStatus
        }
    }

}
