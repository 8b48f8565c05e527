package com.galradex.nebualasdk.Data

/**
 * DTC Results class
 */
data class DTCResults(val Success: Boolean, val Message: String, val ErrorCode: Int, val DTCResult: String)
