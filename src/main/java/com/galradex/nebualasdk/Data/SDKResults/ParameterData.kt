package com.galradex.nebualasdk.Data.SDKResults

import com.galradex.nebualasdk.Data.Values.ParameterErrorCode

/**
 * A parameter description together with one read value.
 */
class ParameterData :ParameterDescription {

    var ValueRaw: Int?
    var Value:String
    var ErrorCode: ParameterErrorCode

    constructor(parameterDescription: ParameterDescription, valueRaw: Int, errorCode: ParameterErrorCode): super(parameterDescription) {
        this.ValueRaw = valueRaw
        // The scaled value is the raw value times ScalingFactor, as a string. For example, raw 50
        // with factor 0.5 gives "25.0".
        this.Value = ((valueRaw * parameterDescription.ScalingFactor).toString())
        this.ErrorCode = errorCode
    }

    /**
     * Lists the description fields followed by the raw value, the scaled value and the error code,
     * one per line.
     */
    override fun toString(): String {
        return "PID: "+this.PID+"\nTimeout:"+this.Timeout+"\nDescription: "+this.Description
            +"\nUnitId: "+this.UnitId+"\nUnitReference: "+this.UnitReference+"\nScalingFactor: "+this.ScalingFactor+"\nScalingInfo: "+this.ScalingInfo
            +"\nValueRaw: "+this.ValueRaw+"\nValue: "+this.Value+"\nErrorCode: "+this.ErrorCode
    }


}
