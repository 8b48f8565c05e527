/*
 * Holds a success flag and an optional list of serial-number models, built either from JSON or
 * from a Parcel. The JSON constructor leaves the list null unless a SerialNumbers key is present.
 * writeToParcel and the Parcel constructor must use the same order: the success byte, then a
 * presence byte, then the list only when it is present.
 */
package com.galradex.nebualasdk.Data.APIResults

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable
import java.util.ArrayList

import org.json.JSONObject

class ListSerialNumberResponse : Parcelable, Serializable {
    var listSerialNumber: ArrayList<SerialNumberModel>? = null
    var isSuccess: Boolean = false

    constructor() {
        listSerialNumber = null
        isSuccess = false
    }

    override fun toString(): String {
        return "ListSerialNumberResponse(" +
                "SerialNumbers: " + SerialNumberModel.arrayToString(listSerialNumber) + ", " +
                "IsSuccess: " + isSuccess + ")"
    }

    constructor(json: JSONObject) {
        if (json.has("SerialNumbers")) listSerialNumber = SerialNumberModel.createFromJSONArray(
            json.getJSONArray("SerialNumbers")
        )
        if (json.has("IsSuccess")) isSuccess = json.getBoolean("IsSuccess")
    }

    constructor(parcel: Parcel) {
        isSuccess = parcel.readByte().toInt() != 0
        // The presence byte keeps a null list apart from an empty one: null writes 0 and nothing
        // more, while an empty list writes 1 followed by the list.
        if (parcel.readByte().toInt() == 1) {
            listSerialNumber = ArrayList()
            parcel.readList(
                listSerialNumber!!, SerialNumberModel::class.java.getClassLoader()
            )
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeByte(if (isSuccess) 1 else 0.toByte())
        parcel.writeByte(if (listSerialNumber != null) 1 else 0.toByte())
        listSerialNumber?.let { parcel.writeList(it) }
    }

    /**
     * CREATOR is the object that Android's Parcelable mechanism looks up to rebuild instances
     * through the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<ListSerialNumberResponse> {
        override fun createFromParcel(parcel: Parcel): ListSerialNumberResponse {
            return ListSerialNumberResponse(parcel)
        }

        override fun newArray(size: Int): Array<ListSerialNumberResponse?> {
            return arrayOfNulls(size)
        }
    }
}
