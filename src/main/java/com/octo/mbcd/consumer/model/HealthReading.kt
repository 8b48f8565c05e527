/*
 * Holds one reading received as JSON: a parameter id, description, formatted value, status and
 * glyph, each marked @Expose and mapped to a capitalized key. toString renders the fields as
 * readable text. The Parcelable members copy a reading between components. Both directions use the
 * same order (id, description, formatted value, status, glyph), which differs from the declaration
 * order.
 */
package com.octo.mbcd.consumer.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class HealthReading() : Parcelable {

    @Expose
    @SerializedName("Description")
    var description = ""

    @Expose
    @SerializedName("FormattedValue")
    var formattedValue = ""

    @Expose
    @SerializedName("Glyph")
    var glyph = ""

    @Expose
    @SerializedName("TpParameterId")
    var tpParameterId = 0

    @Expose
    @SerializedName("Status")
    var status = 0

    /**
     * Prints one label and value per line, starting with the parameter id.
     */
    override fun toString(): String {
        return "TpParameterId: $tpParameterId" +
                "\nDescription: $description" +
                "\nFormattedValue: $formattedValue" +
                "\nStatus: $status" +
                "\nGlyph: $glyph"
    }

    /**
     * Each string read is unwrapped with !!, so a parcel holding a null string throws
     * NullPointerException. Parcels written by writeToParcel carry the non-null fields, so they
     * read back without error.
     */
    constructor(parcel: Parcel) : this() {
        tpParameterId = parcel.readInt()
        description = parcel.readString()!!
        formattedValue = parcel.readString()!!
        status = parcel.readInt()
        glyph = parcel.readString()!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(tpParameterId)
        parcel.writeString(description)
        parcel.writeString(formattedValue)
        parcel.writeInt(status)
        parcel.writeString(glyph)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<HealthReading> {
        override fun createFromParcel(parcel: Parcel): HealthReading {
            return HealthReading(parcel)
        }

        override fun newArray(size: Int): Array<HealthReading?> {
            return arrayOfNulls(size)
        }
    }
}
