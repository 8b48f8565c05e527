/*
 * Holds one health entry that Gson reads from JSON, each field bound to the capitalized key in its
 * @SerializedName. Three app-side fields are marked @Transient, which makes them Java transient,
 * so Gson skips them. The Parcelable members copy the object between Android components. The
 * Parcel constructor must read values in exactly the order writeToParcel writes them, or every
 * later value lands in the wrong field.
 */
package com.octo.mbcd.consumer.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class HealthItem() : Parcelable {

    @SerializedName("Category")
    var category: String? = ""

    @SerializedName("Condition")
    var condition = 0

    @SerializedName("ConditionDescription")
    var conditionDescription: String? = ""

    @SerializedName("DateRead")
    var dateRead: String? = ""

    @SerializedName("Description")
    var description: String? = ""

    @SerializedName("FaultCodeType")
    var faultCodeType = 0

    @SerializedName("Type")
    var type: String? = ""

    /**
     * Not part of the backend response; kept only in the app and excluded from serialization.
     */
    @Transient
    var consumerVehicleId = -1

    @Transient
    var section: String? = ""

    @Transient
    var isCached: Boolean = false

    /**
     * Reads condition and then faultCodeType, matching the write order rather than the declaration
     * order. isCached is not in the parcel, so a copy always comes back with false.
     */
    constructor(parcel: Parcel) : this() {
        category = parcel.readString()
        condition = parcel.readInt()
        faultCodeType = parcel.readInt()
        conditionDescription = parcel.readString()
        dateRead = parcel.readString()
        description = parcel.readString()
        type = parcel.readString()
        consumerVehicleId = parcel.readInt()
        section = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(category)
        parcel.writeInt(condition)
        parcel.writeInt(faultCodeType)
        parcel.writeString(conditionDescription)
        parcel.writeString(dateRead)
        parcel.writeString(description)
        parcel.writeString(type)
        parcel.writeInt(consumerVehicleId)
        parcel.writeString(section)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this companion by the name CREATOR to rebuild items from a parcel. newArray
     * returns an all-null array for the framework to fill.
     */
    companion object CREATOR : Parcelable.Creator<HealthItem> {
        override fun createFromParcel(parcel: Parcel): HealthItem {
            return HealthItem(parcel)
        }

        override fun newArray(size: Int): Array<HealthItem?> {
            return arrayOfNulls(size)
        }
    }
}
