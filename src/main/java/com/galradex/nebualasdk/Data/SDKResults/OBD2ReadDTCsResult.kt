package com.galradex.nebualasdk.Data.SDKResults

import com.galradex.nebualasdk.Data.Values.BaseError

class OBD2ReadDTCsResult : BaseResult {

    /**
     * Builds a success. Both arrays are stored as given and are not checked against each other.
     */
    constructor(dtcs: Array<String>, data: Array<Byte>)
    {
        this.dtcs = dtcs
        this.data = data
    }

    /// <summary>
    /// The errorMessage parameter cannot be null or empty. The errorType parameter defaults to BaseError.Unknown.
    /// </summary>
    constructor(errorMessage: String, errorType: BaseError = BaseError.Unknown):super(errorMessage,0,errorType)
    {
        // Failures get empty arrays instead of null.
        dtcs = arrayOf()
        data = arrayOf()
    }

    constructor(error: BaseError):super(error)
    {
        dtcs = arrayOf()
        data = arrayOf()
    }

    public var dtcs: Array<String>
    public var data: Array<Byte>
}
