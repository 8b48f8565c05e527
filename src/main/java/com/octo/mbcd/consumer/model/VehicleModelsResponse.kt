/*
 * Holds one vehicle model that Gson maps from the IdModel, Name, IdMakeGroup and Make keys, and
 * passes it between Android components as a Parcelable. The no-argument primary constructor lets
 * Gson build the object first, so any key missing from the JSON keeps its default of -1 or an
 * empty string.
 */
package com.octo.mbcd.consumer.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class VehicleModelsResponse() : Parcelable {
	@SerializedName("IdModel")
	@Expose
	var idModel: Int = -1
	
	@SerializedName("Name")
	@Expose
	var name: String = ""
	
	@SerializedName("IdMakeGroup")
	@Expose
	var idMakeGroup: Int = -1
	
	@SerializedName("Make")
	@Expose
	var make: String = ""

	/**
	 * Reads fields in exactly the order writeToParcel writes them (int, string, int, string);
	 * reordering either side would give a corrupted object. Each !! throws if the string at that
	 * position is null.
	 */
	constructor(parcel: Parcel) : this() {
		idModel = parcel.readInt()
		name = parcel.readString()!!
		idMakeGroup = parcel.readInt()
		make = parcel.readString()!!
	}

	constructor(idModel: Int, name: String, idMakeGroup: Int, make: String) : this() {
		this.idModel = idModel
		this.name = name
		this.idMakeGroup = idMakeGroup
		this.make = make
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeInt(idModel)
		parcel.writeString(name)
		parcel.writeInt(idMakeGroup)
		parcel.writeString(make)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<VehicleModelsResponse> {
		override fun createFromParcel(parcel: Parcel): VehicleModelsResponse {
			return VehicleModelsResponse(parcel)
		}

		override fun newArray(size: Int): Array<VehicleModelsResponse?> {
			return arrayOfNulls(size)
		}
	}
}
