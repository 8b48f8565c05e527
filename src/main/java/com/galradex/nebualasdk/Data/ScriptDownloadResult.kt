package com.galradex.nebualasdk.Data

/**
 * Immutable download outcome carrying script bytes, message and error code.
 */
data class ScriptDownloadResult(val success: Boolean, val script: List<Byte>, val message: String, val errorCode: Int)
