/*
 * Models one serial-number entry, made of a scanned serial, an NC1701 serial and a BLE connect
 * UUID, which can be read from JSON or from a Parcel. The companion acts as the Parcelable
 * CREATOR. It also turns JSON arrays into model lists and turns lists into bracketed text, and
 * ListSerialNumberResponse uses both for its own parsing and toString.
 */
package com.galradex.nebualasdk.Data.APIResults

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable
import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class SerialNumberModel : Parcelable, Serializable {
    var scannedSerialNumber = ""
    var NC1701SerialNumber = ""
    var BLEConnectUUID: String? = ""

    constructor() {}

    override fun toString(): String {
        return "SerialNumberModel(" +
                "ScannedSerialNumber: " + scannedSerialNumber + ", " +
                "NC1701SerialNumber: " + NC1701SerialNumber + ", " +
                "BLEConnectUUID: " + BLEConnectUUID + ")"
    }

    /**
     * Keys missing from the JSON leave the empty-string defaults in place.
     */
    constructor(json: JSONObject) {
        if (json.has("ScannedSerialNumber")) scannedSerialNumber =
            json.getString("ScannedSerialNumber")
        if (json.has("NC1701SerialNumber")) NC1701SerialNumber =
            json.getString("NC1701SerialNumber")
        if (json.has("BLEConnectUUID")) BLEConnectUUID = json.getString("BLEConnectUUID")
    }

    /**
     * Fields are read in the same order writeToParcel writes them: scanned serial, then NC1701
     * serial, then UUID. Changing the order on one side only would put the values into the wrong
     * fields.
     */
    constructor(parcel: Parcel) {
        scannedSerialNumber = parcel.readString()!!
        NC1701SerialNumber = parcel.readString()!!
        BLEConnectUUID = parcel.readString()!!
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(scannedSerialNumber)
        parcel.writeString(NC1701SerialNumber)
        parcel.writeString(BLEConnectUUID)
    }

    companion object CREATOR : Parcelable.Creator<SerialNumberModel> {
        // Elements that are not JSON objects are skipped
        fun createFromJSONArray(jsonArray: JSONArray): ArrayList<SerialNumberModel> {
            val models = ArrayList<SerialNumberModel>()
            for (i in 0 until jsonArray.length()) {
                val element = jsonArray[i]
                if (element is JSONObject)
                    models.add(SerialNumberModel(element))
            }
            return models
        }

        override fun createFromParcel(parcel: Parcel): SerialNumberModel {
            return SerialNumberModel(parcel)
        }

        override fun newArray(size: Int): Array<SerialNumberModel?> {
            return arrayOfNulls(size)
        }

        fun arrayToString(arr: ArrayList<SerialNumberModel>?): String {
            return if (arr != null) {
                // Each model contributes its own toString, so two entries give
                // "[SerialNumberModel(...), SerialNumberModel(...)]" and an empty list gives "[]".
                arr.joinToString(prefix="[", postfix="]", transform = { serial -> serial.toString() })
            } else {
                "null"
            }
        }
    }
}
