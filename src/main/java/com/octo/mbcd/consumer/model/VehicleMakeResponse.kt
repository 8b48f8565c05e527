/*
 * Holds one vehicle make that Gson maps from the IdMake and Name keys, and passes it between
 * Android components as a Parcelable. The Parcel constructor must read fields in the same order
 * writeToParcel writes them: makeId through writeValue, then name.
 */
package com.octo.mbcd.consumer.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class VehicleMakeResponse() : Parcelable{

	@SerializedName("IdMake")
	@Expose
	var makeId: Int?=-1

	@field:SerializedName("Name")
	@field:Expose
	var name: String = ""
	

	constructor(makeId: Int, name: String) : this() {
		this.makeId = makeId
		this.name = name
	}

	constructor(parcel: Parcel) : this() {
		// makeId is written with writeValue, so it has to be read back the same way
		makeId = parcel.readValue(Int::class.java.classLoader) as? Int
		// The !! throws if the parcel holds a null string at this position.
		name = parcel.readString()!!
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeValue(makeId)
		parcel.writeString(name)
	}

	override fun describeContents(): Int {
		return 0
	}
	companion object CREATOR : Parcelable.Creator<VehicleMakeResponse> {
		override fun createFromParcel(parcel: Parcel): VehicleMakeResponse {
			return VehicleMakeResponse(parcel)
		}

		override fun newArray(size: Int): Array<VehicleMakeResponse?> {
			return arrayOfNulls(size)
		}
	}
}
