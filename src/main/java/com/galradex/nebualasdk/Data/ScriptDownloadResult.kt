package com.galradex.nebualasdk.Data

/**
 * Outcome of a script download: raw script bytes plus success, message, error code.
 */
data class ScriptDownloadResult(val Success: Boolean, val Script: List<Byte>, val Message: String, val ErrorCode: Int)
