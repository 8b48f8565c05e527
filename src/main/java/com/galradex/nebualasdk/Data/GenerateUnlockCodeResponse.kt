/*
 * Bundles an integer status, message text and a raw byte payload as one immutable value.
 */
package com.galradex.nebualasdk.Data

data class GenerateUnlockCodeResponse (
    val status: Int,
    val message: String,
    val data: List<Byte>
)
