package com.galradex.nebualasdk.Data.SDKResults

import com.galradex.nebualasdk.Data.Values.BaseError

/**
 * Carries no payload beyond BaseResult. The message constructor always passes error code 0.
 */
class ConfigurationFileEraseResult :BaseResult{
    constructor()
    {
    }

    /// <summary>
    /// The errorMessage parameter cannot be null or empty, otherwise an ArgumentException will be thrown. The errorType parameter defaults to BaseError.Unknown.
    /// </summary>
    constructor(errorMessage: String, errorType:BaseError = BaseError.Unknown):super(errorMessage,0,errorType)
    {

    }

    constructor(error: BaseError):super(error){

    }
}
