/*
 * Outcome of one vehicle health check: finish date, fault-code groups and categories with
 * communication issues.
 */
package com.galradex.nebualasdk.Data.SDKResults

import java.util.Date

data class ScriptDTCResults(val IdVehicleHealthCheck: Int,
                            val DateFinished: Date,
                            val Groups: Array<ScriptDTCResultsGroup>,
                            val CategoriesWithCommunicationIssues: Array<ScriptDTCResultsCategory>)
