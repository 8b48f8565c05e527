package com.galradex.nebualasdk.Data.SDKResults

/**
 * Describes a readable parameter. All fields are read-only once constructed.
 */
open class ParameterDescription {

    /// <summary>
    /// Integer Parameter Id (PID) for reference. 
    /// </summary>
    val pid: Int

    val timeout: Int

    /// <summary>
    /// String description of parameter.
    /// </summary>
    val description: String

    /// <summary>
    /// String identifier for the unit of the parameter. Example 'C' for Celsius.
    /// </summary>
    val unitId: String

    /// <summary>
    /// String reference of parameter. Example 'Degrees' for Celsius.
    /// </summary>
    val unitReference: String

    /// <summary>
    /// Scaling factor for parameter unit.
    /// </summary>
    val scalingFactor: Double

    /// <summary>
    /// String reference to identify scale type (what the scalation means).
    /// </summary>
    val scalingInfo: String

    constructor(pid: Int, timeout:Int,description: String, unitId: String, unitReference: String, scalingFactor: Double, scalingInfo: String) {
        this.pid = pid
        this.timeout=timeout
        this.description = description
        this.unitId = unitId
        this.unitReference = unitReference
        this.scalingFactor = scalingFactor
        this.scalingInfo = scalingInfo
    }

    /**
     * Copy constructor. ParameterData uses it to take on every description field.
     */
    constructor(parameterDescription: ParameterDescription) {
        this.pid = parameterDescription.pid
        this.timeout=parameterDescription.timeout
        this.description = parameterDescription.description
        this.unitId = parameterDescription.unitId
        this.unitReference = parameterDescription.unitReference
        this.scalingFactor = parameterDescription.scalingFactor
        this.scalingInfo = parameterDescription.scalingInfo
    }

}
