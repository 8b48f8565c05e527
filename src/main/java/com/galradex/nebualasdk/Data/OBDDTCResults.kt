package com.galradex.nebualasdk.Data

/**
 * Outcome of a trouble-code read: success flag, message, and result text.
 */
data class OBDDTCResults(val Success: Boolean, val Message: String, val Result: String)
