/*
 * Carries the fields of a vehicle-analysis request, which Gson serialises under the keys given in
 * @SerializedName, and works out which BLE UUID to send with it.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.galradex.nebualasdk.Data.APIResults.SerialNumberModel
import java.io.Serializable

/***
 * Use for send AnalyseVIN request to server
 */
class AnalyseVINRequest(
    @field:Expose
    @field:SerializedName("Token")
    var token: String? = "",

    @field:Expose
    @field:SerializedName("VIN")
    var VIN: String? = "",

    @field:Expose
    @field:SerializedName("NC1701SerialNumber")
    var NC1701SerialNumber: String? = "",

    @field:Expose
    @field:SerializedName("ScannedSerialNumber")
    var scannedSerialNumber: String? = "",

    @field:Expose
    @field:SerializedName("BLEConnectUUID")
    var bleConnectUUID: String? = null,

    @field:Expose
    @field:SerializedName("IsDeviceInstall")
    var isDeviceInstall: Boolean = false
) : Serializable {

    /** Falls back to the UUID of the matching scanned serial number, or an all-zero UUID. */
    fun getUUID(list: ArrayList<SerialNumberModel>?): String? {

        // An explicitly set bleConnectUUID always wins, and the list is only checked when it is
        // null.
        if (bleConnectUUID == null) {
            if (list != null) {
                // find returns the first entry whose scannedSerialNumber equals this request's, so
                // among duplicates the earliest is used; a null list, no match, or a match whose
                // UUID is null all fall through to the fixed fallback.
                val get = list.find { it.scannedSerialNumber == scannedSerialNumber }
                val uuid = get?.BLEConnectUUID
                if (uuid != null) {
                    return uuid
                }
            }
            return "00000000-0000-0000-0000-000000000000"
        } else return bleConnectUUID
    }

}
