package com.galradex.nebualasdk.Data

/**
 * Outcome of processing a script, with status, serialised script and error code.
 */
data class ProcessScriptResponse(val Success: Boolean, val Message: String, val Status: Int, val SerialisedScript: String, val ErrorCode: Int)
