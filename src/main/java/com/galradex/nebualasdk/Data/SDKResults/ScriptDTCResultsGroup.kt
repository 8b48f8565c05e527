/*
 * One category group of health-check results, with a fault flag and its DTC list.
 */
package com.galradex.nebualasdk.Data.SDKResults

data class ScriptDTCResultsGroup(val IdCategoryGroup: Int,
                                 val CategoryGroup: String,
                                 val HasFaults: Boolean,
                                 val DTCs: Array<ScriptDTCResultsFaultCode>)
