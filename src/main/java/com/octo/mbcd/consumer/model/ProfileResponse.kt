/*
 * Holds a user profile that Gson fills from JSON, that can pass between Android components as a
 * Parcelable, and that turns back into an UpdateProfileRequest. writeToParcel and the Parcel
 * constructor share one fixed field order, with id carried as a raw long between the contact flags
 * and the format fields. token and isCacheData stay out of the parcel, so a copy rebuilt through
 * CREATOR has them at their defaults. toRequest and toRequestClear hand the same fields to the
 * request in the same positional order and differ only in how the email goes across.
 */
package com.octo.mbcd.consumer.model

import android.os.Parcel
import android.os.Parcelable
import com.octo.mbcd.consumer.api.requestobject.UpdateProfileRequest
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import app.datetime.TextFormatter as TextEncoder
import java.util.Locale

class ProfileResponse() : Parcelable {

    /**
     * Transient keeps Gson and Java serialization away from it; -1 stands until code sets it, and
     * the Parcel is what carries it between components.
     */
    @Transient
    var id: Long = -1
    /**
     * Has no Expose and is not parcelled, so it must be set again after a Parcel round trip; both
     * request builders pass it first.
     */
    var token: String = ""

    @SerializedName("Firstname")
    @Expose
    var firstName: String? = null

    @SerializedName("Lastname")
    @Expose
    var lastName: String? = null

    @SerializedName("Email")
    @Expose
    var email: String? = null

    @SerializedName("Phone")
    @Expose
    var phone: String? = null

    @SerializedName("DOB_Day")
    @Expose
    var dobDay: Int? = null

    @SerializedName("DOB_Month")
    @Expose
    var dobMonth: Int? = null

    @SerializedName("DOB_Year")
    @Expose
    var dobYear: Int? = null

    @SerializedName("AddressLine1")
    @Expose
    var addressLine1: String? = null

    @SerializedName("AddressLine2")
    @Expose
    var addressLine2: String? = null

    @SerializedName("City")
    @Expose
    var city: String? = null

    @SerializedName("Postcode")
    @Expose
    var postCode: String? = null

    @SerializedName("CountryId")
    @Expose
    var countryId: Int? = null


    @SerializedName("Country")
    @Expose
    var country: String? = null

    @SerializedName("DateFormat")
    @Expose
    var dateFormat: Int? = null

    @SerializedName("TimeFormat")
    @Expose
    var timeFormat: Int? = null

    @SerializedName("DistanceFormat")
    @Expose
    var distanceFormat: Int? = null

    /**
     * Defaults to the device locale's string form, such as en_GB, not a zone id; a value under the
     * JSON key replaces it.
     */
    @SerializedName("TimeZone")
    @Expose
    var timeZone: String? = Locale.getDefault().toString()

    @SerializedName("AllowContactSMS")
    @Expose
    var allowContactSMS: Boolean? = null

    @SerializedName("AllowContactEmail")
    @Expose
    var allowContactEmail: Boolean? = null

    @SerializedName("AllowContactCall")
    @Expose
    var allowContactCall: Boolean? = null

    /**
     * Stays 23 when the JSON omits the key, since Gson builds through the no-argument constructor;
     * a parcelled null still replaces it.
     */
    @SerializedName("LanguageId")
    @Expose
    var languageId: Int? = 23

    /**
     * Transient and not parcelled, so it is false on every instance that Gson or CREATOR builds.
     */
    @Transient
    var isCacheData: Boolean = false


    /**
     * Must read in exactly the order writeToParcel writes; adding or moving a field on one side
     * only misaligns every later read.
     */
    constructor(parcel: Parcel) : this() {
        firstName = parcel.readString()
        lastName = parcel.readString()
        email = parcel.readString()
        phone = parcel.readString()
        // Nullable numbers and flags travel through writeValue, so a null comes back as null.
        dobDay = parcel.readValue(Int::class.java.classLoader) as Int?
        dobMonth = parcel.readValue(Int::class.java.classLoader) as Int?
        dobYear = parcel.readValue(Int::class.java.classLoader) as Int?
        addressLine1 = parcel.readString()
        addressLine2 = parcel.readString()
        city = parcel.readString()
        postCode = parcel.readString()
        countryId = parcel.readValue(Int::class.java.classLoader) as Int?
        country = parcel.readString()
        allowContactSMS = parcel.readValue(Boolean::class.java.classLoader) as Boolean?
        allowContactEmail = parcel.readValue(Boolean::class.java.classLoader) as Boolean?
        allowContactCall = parcel.readValue(Boolean::class.java.classLoader) as Boolean?
        id = parcel.readLong()
        dateFormat = parcel.readValue(Int::class.java.classLoader) as Int?
        timeFormat = parcel.readValue(Int::class.java.classLoader) as Int?
        distanceFormat = parcel.readValue(Int::class.java.classLoader) as Int?
        timeZone = parcel.readString()
        languageId = parcel.readValue(Int::class.java.classLoader) as Int?
    }

    // Same as toRequestClear, but the email is passed through TextEncoder first.
    fun toRequest(): UpdateProfileRequest = UpdateProfileRequest(
        token,
        firstName,
        lastName,
        TextEncoder.encode(email ?: ""),
        phone?.toLongOrNull(),
        dobDay,
        dobMonth,
        dobYear,
        addressLine1,
        addressLine2,
        city,
        postCode,
        countryId,
        dateFormat,
        timeFormat,
        distanceFormat,
        timeZone,
        allowContactSMS,
        allowContactEmail,
        allowContactCall,
        languageId,
        id
    )


    /**
     * Sends email as stored; in both builders phone becomes a Long, so 07700900123 arrives as
     * 7700900123 and any space or plus sign makes it null. country is never sent, only countryId.
     */
    fun toRequestClear(): UpdateProfileRequest = UpdateProfileRequest(
        token,
        firstName,
        lastName,
        email,
        phone?.toLongOrNull(),
        dobDay,
        dobMonth,
        dobYear,
        addressLine1,
        addressLine2,
        city,
        postCode,
        countryId,
        dateFormat,
        timeFormat,
        distanceFormat,
        timeZone,
        allowContactSMS,
        allowContactEmail,
        allowContactCall,
        languageId,
        id
    )

    /**
     * writeString and writeValue both accept null, so optional fields need no checks here; flags
     * is not consulted.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(email)
        parcel.writeString(phone)
        parcel.writeValue(dobDay)
        parcel.writeValue(dobMonth)
        parcel.writeValue(dobYear)
        parcel.writeString(addressLine1)
        parcel.writeString(addressLine2)
        parcel.writeString(city)
        parcel.writeString(postCode)
        parcel.writeValue(countryId)
        parcel.writeString(country)
        parcel.writeValue(allowContactSMS)
        parcel.writeValue(allowContactEmail)
        parcel.writeValue(allowContactCall)
        parcel.writeLong(id)
        parcel.writeValue(dateFormat)
        parcel.writeValue(timeFormat)
        parcel.writeValue(distanceFormat)
        parcel.writeString(timeZone)
        parcel.writeValue(languageId)
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes the static field Android looks up to rebuild parcelled
     * instances.
     */
    companion object CREATOR : Parcelable.Creator<ProfileResponse> {
        override fun createFromParcel(parcel: Parcel): ProfileResponse {
            return ProfileResponse(parcel)
        }

        override fun newArray(size: Int): Array<ProfileResponse?> {
            return arrayOfNulls(size)
        }
    }
}
