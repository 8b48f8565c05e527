/*
 * Pairs a category's numeric id with its name.
 */
package com.galradex.nebualasdk.Data.SDKResults

data class ScriptDTCResultsCategory(val IdCategory: Int,
                                    val Category: String)
