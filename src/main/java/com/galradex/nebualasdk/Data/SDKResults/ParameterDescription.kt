package com.galradex.nebualasdk.Data.SDKResults

/**
 * Describes a readable parameter. All fields are read-only once constructed.
 */
open class ParameterDescription {

    /// <summary>
    /// Integer Parameter Id (PID) for reference. 
    /// </summary>
    val PID: Int

    val Timeout: Int

    /// <summary>
    /// String description of parameter.
    /// </summary>
    val Description: String

    /// <summary>
    /// String identifier for the unit of the parameter. Example 'C' for Celsius.
    /// </summary>
    val UnitId: String

    /// <summary>
    /// String reference of parameter. Example 'Degrees' for Celsius.
    /// </summary>
    val UnitReference: String

    /// <summary>
    /// Scaling factor for parameter unit.
    /// </summary>
    val ScalingFactor: Double

    /// <summary>
    /// String reference to identify scale type (what the scalation means).
    /// </summary>
    val ScalingInfo: String

    constructor(PID: Int, timeout:Int,Description: String, UnitId: String, UnitReference: String, scalingFactor: Double, ScalingInfo: String) {
        this.PID = PID
        this.Timeout=timeout
        this.Description = Description
        this.UnitId = UnitId
        this.UnitReference = UnitReference
        this.ScalingFactor = scalingFactor
        this.ScalingInfo = ScalingInfo
    }

    /**
     * Copy constructor. ParameterData uses it to take on every description field.
     */
    constructor(parameterDescription: ParameterDescription) {
        this.PID = parameterDescription.PID
        this.Timeout=parameterDescription.Timeout
        this.Description = parameterDescription.Description
        this.UnitId = parameterDescription.UnitId
        this.UnitReference = parameterDescription.UnitReference
        this.ScalingFactor = parameterDescription.ScalingFactor
        this.ScalingInfo = parameterDescription.ScalingInfo
    }

}
