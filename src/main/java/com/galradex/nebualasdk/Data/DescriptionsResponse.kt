package com.galradex.nebualasdk.Data

/**
 * Descriptions Response class
 */
data class DescriptionsResponse(val id: Int, val description: String, val unitId: String, val unitReference: String,val scalingFactor: Double, val scalingInfo: String)
