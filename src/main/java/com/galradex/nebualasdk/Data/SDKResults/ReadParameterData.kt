/*
 * Holds one parameter read result and moves it between processes as a Parcelable or into JSON for
 * reporting. The no-argument constructor gives zero and empty defaults, while the full constructor
 * and the Parcel constructor fill every field. The Parcel constructor must read fields in exactly
 * the order writeToParcel writes them. The companion serves both as the Parcelable CREATOR and as
 * the entry point that turns a list into a JSONArray.
 */
package com.galradex.nebualasdk.Data.SDKResults

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

class ReadParameterData(): Parcelable, Serializable {

    var PID = 0
    var Timeout = 0
    var Description = ""
    var UnitId = ""
    var UnitReference = ""
    var ScalingFactor = 0.0
    var ScalingInfo = ""
    var valueRaw = 0
    var value = ""
    var errorCode = 0

    constructor(
        PID: Int,
        Timeout: Int,
        description: String,
        unitId: String,
        unitReference: String,
        ScalingFactor: Double,
        scalingInfo: String,
        valueRaw: Int,
        value: String,
        errorCode: Int) : this() {
        this.PID = PID
        this.Timeout = Timeout
        this.Description = description
        this.UnitId = unitId
        this.UnitReference = unitReference
        this.ScalingFactor = ScalingFactor
        this.ScalingInfo = scalingInfo
        this.valueRaw = valueRaw
        this.value = value
        this.errorCode = errorCode
    }

    /**
     * Reads in the same order as writeToParcel, so any mismatch would shift every later field. The
     * !! calls throw if a null string is read, which writeToParcel cannot produce because every
     * String field is non-null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readDouble(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(PID)
        parcel.writeInt(Timeout)
        parcel.writeString(Description)
        parcel.writeString(UnitId)
        parcel.writeString(UnitReference)
        parcel.writeDouble(ScalingFactor)
        parcel.writeString(ScalingInfo)
        parcel.writeInt(valueRaw)
        parcel.writeString(value)
        parcel.writeInt(errorCode)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Keys are capitalized throughout, so ValueRaw, Value and ErrorCode differ from their property
     * names.
     */
    private fun putToJSON(): JSONObject {
        val reportJSONObject = JSONObject()
        reportJSONObject.put("PID", PID)
        reportJSONObject.put("Timeout", Timeout)
        reportJSONObject.put("Description", Description)
        reportJSONObject.put("UnitId", UnitId)
        reportJSONObject.put("UnitReference", UnitReference)
        reportJSONObject.put("ScalingFactor", ScalingFactor)
        reportJSONObject.put("ScalingInfo", ScalingInfo)
        reportJSONObject.put("ValueRaw", valueRaw)
        reportJSONObject.put("Value", value)
        reportJSONObject.put("ErrorCode", errorCode)
        return reportJSONObject
    }

    companion object CREATOR : Parcelable.Creator<ReadParameterData> {
        /**
         * A null list yields an empty JSONArray, and a list of two entries yields an array of two
         * objects in list order.
         */
        fun arrayToJSON(readParameterDataArray: ArrayList<ReadParameterData>?): JSONArray {
            val jsonArray: JSONArray = JSONArray()
            readParameterDataArray?.forEach {
                jsonArray.put(it.putToJSON())
            }
            return jsonArray
        }

        override fun createFromParcel(parcel: Parcel): ReadParameterData {
            return ReadParameterData(parcel)
        }

        override fun newArray(size: Int): Array<ReadParameterData?> {
            return arrayOfNulls(size)
        }
    }
}
