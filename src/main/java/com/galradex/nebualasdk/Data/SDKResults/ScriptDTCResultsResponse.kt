/*
 * Wraps health-check results with a numeric status and message.
 */
package com.galradex.nebualasdk.Data.SDKResults

data class ScriptDTCResultsResponse(val Status: Int,
                                    val Message: String,
                                    val Results: ScriptDTCResults)
