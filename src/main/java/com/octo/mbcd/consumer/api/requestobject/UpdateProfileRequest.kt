/*
 * Describes a profile update as a Gson-serialized request and can turn the same values into a
 * ProfileResponse through toResponse. Only part of the request reaches the response: the token and
 * the transient id are not copied, and the phone changes from a number to text.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.octo.mbcd.consumer.model.ProfileResponse
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.TimeZone

class UpdateProfileRequest(
    @Expose
    @SerializedName("Token")
    var token: String?,
    @Expose
    @SerializedName("Firstname")
    var firstName: String?,
    @Expose
    @SerializedName("Lastname")
    var lastName: String?,
    @Expose
    @SerializedName("EmailLogin")
    var email: String?,
    @Expose
    @SerializedName("Phone")
    var phone: Long? = null,
    @Expose
    @SerializedName("DOB_Day")
    var dobDay: Int? = null,
    @Expose
    @SerializedName("DOB_Month")
    var dobMonth: Int? = null,
    @Expose
    @SerializedName("DOB_Year")
    var dobYear: Int? = null,
    @Expose
    @SerializedName("AddressLine1")
    var addressLine1: String?,
    @Expose
    @SerializedName("AddressLine2")
    var addressLine2: String?,
    @Expose
    @SerializedName("City")
    var city: String?,
    @Expose
    @SerializedName("Postcode")
    var postCode: String?,
    @Expose
    @SerializedName("CountryId")
    var countryId: Int? = 112,
    @Expose
    @SerializedName("DateFormat")
    var dateFormat: Int?,
    @Expose
    @SerializedName("TimeFormat")
    var timeFormat: Int?,
    @Expose
    @SerializedName("DistanceFormat")
    var distanceFormat: Int?,
    @Expose
    @SerializedName("TimeZone")
    var timeZone: String? = TimeZone.getDefault().id,
    @Expose
    @SerializedName("AllowContactSMS")
    var allowContactSMS: Boolean? = null,
    @Expose
    @SerializedName("AllowContactEmail")
    var allowContactEmail: Boolean? = null,
    @Expose
    @SerializedName("AllowContactCall")
    var allowContactCall: Boolean? = null,
    @Expose
    @SerializedName("LanguageId")
    var languageId: Int? = 23,
    @Transient
    var id: Long? = -1
) {

    // Copies each profile field across one at a time. Names, email and address fields are
    // unwrapped with !!, so a null in any of those seven throws NullPointerException before a
    // response is returned.
    fun toResponse(): ProfileResponse {
        val profileResponse = ProfileResponse()
        profileResponse.firstName = firstName!!
        profileResponse.lastName = lastName!!
        profileResponse.email = email!!
        // A null phone stays null here.
        profileResponse.phone = phone?.toString()
        profileResponse.dobDay = dobDay
        profileResponse.dobMonth = dobMonth
        profileResponse.dobYear = dobYear
        profileResponse.addressLine1 = addressLine1!!
        profileResponse.addressLine2 = addressLine2!!
        profileResponse.city = city!!
        profileResponse.postCode = postCode!!
        profileResponse.countryId = countryId
        profileResponse.dateFormat = dateFormat
        profileResponse.timeFormat = timeFormat
        profileResponse.distanceFormat = distanceFormat
        profileResponse.timeZone = timeZone
        profileResponse.allowContactSMS = allowContactSMS
        profileResponse.allowContactEmail = allowContactEmail
        profileResponse.allowContactCall = allowContactCall
        profileResponse.languageId = languageId
        return profileResponse
    }

}
