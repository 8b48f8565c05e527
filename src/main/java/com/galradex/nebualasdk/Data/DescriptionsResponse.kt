package com.galradex.nebualasdk.Data

/**
 * Descriptions Response class
 */
data class DescriptionsResponse(val Id: Int, val Description: String, val UnitId: String, val UnitReference: String,val ScalingFactor: Double, val ScalingInfo: String)
