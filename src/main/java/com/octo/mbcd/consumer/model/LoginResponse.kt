/*
 * Holds the result of a login. The @Expose fields come from the backend JSON through Gson. The
 * unannotated fields (email, ids, encrypted values, flags) are set by the app, for example through
 * the long constructor. The Parcelable members carry every field except enableDiagnosticsDebug, so
 * a parcelled copy has that flag false. The Parcel constructor reads values in exactly the order
 * writeToParcel writes them.
 */
package com.octo.mbcd.consumer.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LoginResponse() : Parcelable {
    @Expose
    @SerializedName("EnableDiagnosticsDebug")
    var enableDiagnosticsDebug = false

    @Expose
    @SerializedName("Token")
    var token = ""

    var encryptedEmail: String = ""

    var email: String = ""

    /**
     * Starts at -1 until assigned, as do dealerId and id.
     */
    var selectedVehicleId: Int = -1

    var dealerId = -1

    /**
     * Stored as a Long, so it travels through the parcel with writeLong and readLong, not as an
     * Int.
     */
    var id: Long = -1

    var biometricEncryption = ""

    var encryptedPassword = ""

    var isEnabledDoInBackground = true

    @Expose
    @SerializedName("IsSuccess")
    var isSuccess = false

    @Expose
    @SerializedName("TokenValidSeconds")
    var tokenValidSeconds = 0.0

    @Expose
    @SerializedName("CustomerId")
    var customerId: Int = 0

    @Expose
    @SerializedName("ConsumerId")
    var consumerId: Int = 0

    @Expose
    @SerializedName("IsVehicleScanned")
    var IsVehicleScanned: Boolean = false

    var termsOfUseCheck = false

    /**
     * All eight nullable arguments (token, email, selectedVehicleId, dealerId, id and the three
     * encrypted or biometric strings) are unwrapped with !!. Passing null for any of them throws
     * NullPointerException. enableDiagnosticsDebug is not a parameter and keeps its default false.
     */
    constructor(
        isSuccess: Boolean,
        token: String?,
        tokenValidSeconds: Double,
        customerId: Int,
        consumerId: Int,
        vehicleScanned: Boolean,
        email: String?,
        selectedVehicleId: Int?,
        dealerId: Int?,
        id: Long?,
        termsOfUse: Boolean,
        enableDoInBackground: Boolean,
        biometricEncryption: String?,
        encryptedPassword: String?,
        encryptedEmail: String?
    ) : this() {
        this.isSuccess = isSuccess
        this.token = token!!
        this.tokenValidSeconds = tokenValidSeconds
        this.customerId = customerId
        this.consumerId = consumerId
        this.IsVehicleScanned = vehicleScanned
        this.email = email!!
        this.selectedVehicleId = selectedVehicleId!!
        this.dealerId = dealerId!!
        this.id = id!!
        this.termsOfUseCheck = termsOfUse
        this.biometricEncryption = biometricEncryption!!
        this.encryptedPassword = encryptedPassword!!
        this.isEnabledDoInBackground = enableDoInBackground
        this.encryptedEmail = encryptedEmail!!
    }

    constructor(parcel: Parcel) : this() {
        // Booleans travel as one byte each. writeToParcel stores 1 or 0, and any nonzero byte
        // reads back as true.
        isSuccess = parcel.readByte() != 0.toByte()
        token = parcel.readString()!!
        tokenValidSeconds = parcel.readDouble()
        customerId = parcel.readInt()
        consumerId = parcel.readInt()
        IsVehicleScanned = parcel.readByte() != 0.toByte()
        email = parcel.readString()!!
        selectedVehicleId = parcel.readInt()
        dealerId = parcel.readInt()
        id = parcel.readLong()
        termsOfUseCheck = parcel.readByte() != 0.toByte()
        isEnabledDoInBackground = parcel.readByte() != 0.toByte()
        biometricEncryption = parcel.readString()!!
        encryptedPassword = parcel.readString()!!
        encryptedEmail = parcel.readString()!!
    }

    /**
     * This write order is the parcel format. A new field must be added at the same position in the
     * Parcel constructor, otherwise every value after it is read into the wrong field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (isSuccess) 1 else 0)
        parcel.writeString(token)
        parcel.writeDouble(tokenValidSeconds)
        parcel.writeInt(customerId)
        parcel.writeInt(consumerId)
        parcel.writeByte(if (IsVehicleScanned) 1 else 0)
        parcel.writeString(email)
        parcel.writeInt(selectedVehicleId)
        parcel.writeInt(dealerId)
        parcel.writeLong(id)
        parcel.writeByte(if (termsOfUseCheck) 1 else 0)
        parcel.writeByte(if (isEnabledDoInBackground) 1 else 0)
        parcel.writeString(biometricEncryption)
        parcel.writeString(encryptedPassword)
        parcel.writeString(encryptedEmail)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LoginResponse> {
        override fun createFromParcel(parcel: Parcel): LoginResponse {
            return LoginResponse(parcel)
        }

        override fun newArray(size: Int): Array<LoginResponse?> {
            return arrayOfNulls(size)
        }
    }
}
