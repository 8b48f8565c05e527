/*
 * Pairs one DTC code string with its description text.
 */
package com.galradex.nebualasdk.Data.SDKResults

data class ScriptDTCResultsFaultCode(val DTCCode: String,
                                     val DTCCodeDescription: String)
