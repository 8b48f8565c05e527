/*
 * Immutable value holding a success flag, a message and a result string.
 */
package com.galradex.nebualasdk.Data

data class OBDDTCResults(val success: Boolean, val message: String, val result: String)
