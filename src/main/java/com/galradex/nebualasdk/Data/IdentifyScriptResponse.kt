package com.galradex.nebualasdk.Data

/**
 * Result of identifying a script. ErrorCode accompanies Message when Success is false.
 */
data class IdentifyScriptResponse(
val Success: Boolean,
val Message: String,
val ErrorCode: Int)
