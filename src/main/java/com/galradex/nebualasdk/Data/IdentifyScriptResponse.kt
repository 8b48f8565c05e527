/*
 * Bundles a success flag with a message and an integer error code.
 */
package com.galradex.nebualasdk.Data

data class IdentifyScriptResponse(
val success: Boolean,
val message: String,
val errorCode: Int)
