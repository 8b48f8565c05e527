package com.galradex.nebualasdk.Data.SDKResults

import com.galradex.nebualasdk.Data.Values.BaseError

/**
 * Failures get an empty array, so callers can iterate without a null check.
 */
class ParametersListAvailableResult : BaseResult {


    /// <summary>
    /// The errorMessage parameter cannot be null or empty. The errorType parameter defaults to BaseError.Unknown.
    /// </summary>
    constructor(errorMessage: String, errorType: BaseError = BaseError.Unknown):super(errorMessage,0,errorType)
    {
        parameters = arrayOf()
    }

    /// <summary>
    /// The errorType parameter cannot be null or empty.
    /// </summary>
    constructor(error: BaseError):super(error)
    {
        parameters = arrayOf()
    }

    /**
     * Builds a success with the given array stored as is.
     */
    constructor(parameters: Array<ParameterDescription>)
    {
        this.parameters = parameters
    }

    var parameters : Array<ParameterDescription>

}
