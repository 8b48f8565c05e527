/*
 * Carries the outcome of a read, its error details and the list of parameter values, and
 * serializes them to a Parcel or to JSON. The Parcel constructor mirrors writeToParcel field by
 * field.
 */
package com.galradex.nebualasdk.Data.SDKResults

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import org.json.JSONObject

class ReadResult(): Parcelable, Serializable {
    var success = false
    var errorType = -1
    var errorMessage = ""
    var parameters: ArrayList<ReadParameterData>? = null

    constructor(parcel: Parcel) : this() {
        // success travels as a byte, 1 for true and 0 for false, and any nonzero byte reads back
        // as true.
        success = parcel.readByte() != 0.toByte()
        errorType = parcel.readInt()
        errorMessage = parcel.readString()!!
        // A null list written by writeList reads back as null, and the safe cast yields null
        // instead of throwing when the value is not an ArrayList.
        parameters = parcel.readArrayList(ReadParameterData::class.java.classLoader)
                as? ArrayList<ReadParameterData>
    }

    fun putToJSON(): JSONObject {
        val reportJSONObject = JSONObject()
        reportJSONObject.put("Success", success)
        reportJSONObject.put("ErrorType", errorType)
        reportJSONObject.put("ErrorMessage", errorMessage)
        reportJSONObject.put("Parameters", ReadParameterData.arrayToJSON(parameters))

        return reportJSONObject
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (success) 1 else 0)
        parcel.writeInt(errorType)
        parcel.writeString(errorMessage)
        parcel.writeList(parameters)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ReadResult> {
        override fun createFromParcel(parcel: Parcel): ReadResult {
            return ReadResult(parcel)
        }

        override fun newArray(size: Int): Array<ReadResult?> {
            return arrayOfNulls(size)
        }
    }
}
