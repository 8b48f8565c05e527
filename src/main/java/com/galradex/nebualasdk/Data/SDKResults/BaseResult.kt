/*
 * Abstract base for operation results, holding a success flag, a message, an error type and a
 * numeric code. The no-argument constructor yields a success with an empty message and
 * BaseError.OK. The BaseError constructor builds a failure whose message is derived from the error
 * type. The message constructor builds a failure with a caller-given message and code. Subclasses
 * pick which protected constructor to call.
 */
package com.galradex.nebualasdk.Data.SDKResults

import com.galradex.nebualasdk.Data.Values.BaseError
import exceptions.ArgumentException

abstract class BaseResult {

    var success:Boolean
    var errorMessage:String
    var errorType: BaseError

    protected constructor()
    {
        success = true
        errorMessage = ""
        errorType = BaseError.OK
    }
    /// <param name="errorType">The errorType parameter cannot be BaseError.OK or BaseError.Unknown, otherwise an ArgumentException will be thrown.</param>
    protected constructor(errorType: BaseError)
    {
        success = true
        errorMessage = ""
        this.errorType = BaseError.OK

        // This constructor always yields a failure, so OK and Unknown are refused; passing either
        // throws ArgumentException.
        if (errorType == BaseError.OK || errorType == BaseError.Unknown)
        {
            throw ArgumentException("This constructor cannot set a BaseError of '"+errorType+"'.", "errorType");
        }

        this.errorType = errorType

        // Only DevicePreviousCommandInProgress gets a fixed message; any other type uses its
        // toString text.
        if (errorType == BaseError.DevicePreviousCommandInProgress)
        {
            errorMessage = "DeviceStatus.PreviousCommandInProgress"
        }
        else
        {
            errorMessage = errorType.toString()
        }
        success = false
    }


    /// <param name="errorMessage">The errorMessage parameter cannot be null or empty, otherwise an ArgumentException will be thrown.</param>
    protected constructor(errorMessage: String, errorCode:Int, errorType: BaseError) {
        success = true
        this.errorMessage = ""
        this.errorType = BaseError.OK

        if (errorMessage == "")
        {
            throw ArgumentException("Error message cannot be empty.", "errorMessage");
        }

        this.errorType = errorType
        this.errorCode = errorCode
        this.errorMessage = errorMessage
        success = false
    }

    /**
     * Stays 0 unless the message constructor sets it.
     */
    public var errorCode:Int=0
}
