package com.galradex.nebualasdk.Data

/**
 * DTC Results class
 */
data class DTCResults(val success: Boolean, val message: String, val errorCode: Int, val dtcResult: String)
