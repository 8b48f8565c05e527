package com.galradex.nebualasdk.Data

/**
 * Immutable script-processing outcome carrying status, serialised script and error code.
 */
data class ProcessScriptResponse(val success: Boolean, val message: String, val status: Int, val serialisedScript: String, val errorCode: Int)
