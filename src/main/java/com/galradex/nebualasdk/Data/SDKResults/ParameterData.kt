/*
 * Parameter description paired with a raw read value, its scaled text form and an error code;
 * toString prints every field on its own line.
 */
package com.galradex.nebualasdk.Data.SDKResults

import com.galradex.nebualasdk.Data.Values.ParameterErrorCode

class ParameterData :ParameterDescription {

    var valueRaw: Int?
    var value:String
    var errorCode: ParameterErrorCode

    constructor(parameterDescription: ParameterDescription, valueRaw: Int, errorCode: ParameterErrorCode): super(parameterDescription) {
        this.valueRaw = valueRaw
        // The raw value is multiplied by the scaling factor and stored as text, so raw 40 with
        // factor 0.5 gives "20.0".
        this.value = ((valueRaw * parameterDescription.scalingFactor).toString())
        this.errorCode = errorCode
    }

    override fun toString(): String {
        return "PID: "+this.pid+"\nTimeout:"+this.timeout+"\nDescription: "+this.description +
            "\nUnitId: "+this.unitId+"\nUnitReference: "+this.unitReference+"\nScalingFactor: "+this.scalingFactor+"\nScalingInfo: "+this.scalingInfo +
            "\nValueRaw: "+this.valueRaw+"\nValue: "+this.value+"\nErrorCode: "+this.errorCode
    }


}
