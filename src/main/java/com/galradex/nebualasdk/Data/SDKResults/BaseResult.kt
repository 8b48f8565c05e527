package com.galradex.nebualasdk.Data.SDKResults

import com.galradex.nebualasdk.Data.Values.BaseError
import exceptions.ArgumentException

/**
 * Base of every SDK result. The no-argument constructor gives success with ErrorType OK and an
 * empty message; the error constructors set Success to false.
 */
abstract class BaseResult {

    var Success:Boolean
    var ErrorMessage:String
    var ErrorType: BaseError

    protected constructor()
    {
        Success = true
        ErrorMessage = ""
        ErrorType = BaseError.OK
    }
    /// <param name="errorType">The errorType parameter cannot be BaseError.OK or BaseError.Unknown, otherwise an ArgumentException will be thrown.</param>
    protected constructor(errorType: BaseError)
    {
        Success = true
        ErrorMessage = ""
        ErrorType = BaseError.OK

        // OK and Unknown are rejected here, so a failure built from an error type alone always
        // carries a specific error.
        if (errorType == BaseError.OK || errorType == BaseError.Unknown)
        {
            throw ArgumentException("This constructor cannot set a BaseError of '"+errorType+"'.", "errorType");
        }

        ErrorType = errorType

        // This one error type gets a fixed message; every other type uses its enum name as the
        // message.
        if (errorType == BaseError.DevicePreviousCommandInProgress)
        {
            ErrorMessage = "DeviceStatus.PreviousCommandInProgress"
        }
        else
        {
            ErrorMessage = errorType.toString()
        }
        Success = false
    }


    /// <param name="errorMessage">The errorMessage parameter cannot be null or empty, otherwise an ArgumentException will be thrown.</param>
    protected constructor(errorMessage: String, errorCode:Int, errorType: BaseError) {
        Success = true
        ErrorMessage = ""
        ErrorType = BaseError.OK

        // Only the empty string is rejected. The errorType is not checked here, so Unknown or even
        // OK is accepted.
        if (errorMessage == "")
        {
            throw ArgumentException("Error message cannot be empty.", "errorMessage");
        }

        ErrorType = errorType
        ErrorCode = errorCode
        ErrorMessage = errorMessage
        Success = false
    }

    /**
     * Stays 0 unless the message constructor sets it.
     */
    public var ErrorCode:Int=0
}
