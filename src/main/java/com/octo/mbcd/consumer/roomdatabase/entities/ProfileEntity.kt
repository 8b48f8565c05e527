/*
 * Room row that caches one user profile: name, contact details, date of birth, address, country,
 * display formats, time zone, contact permissions and language. The constructor copies a
 * ProfileResponse in, and toProfileResponse copies it back. On both paths the three format values
 * pass through DateUtils.valueOrOne, and on the way out the email passes through
 * TextFormatter.format. The id comes from the response only when it is zero or more; otherwise
 * Room generates it.
 */
package com.octo.mbcd.consumer.roomdatabase.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import app.datetime.DateUtils
import app.datetime.TextFormatter
import com.octo.mbcd.consumer.model.ProfileResponse
import java.util.Locale

@Entity
class ProfileEntity {
    @PrimaryKey(autoGenerate = true)
    var id: Long? = null
    var firstName: String? = ""
    var lastName: String? = ""
    var email: String? = ""
    var phone: String? = ""
    var dobDay: Int? = 0
    var dobMonth: Int? = 0
    var dobYear: Int? = 0
    var addressLine1: String? = ""
    var addressLine2: String? = ""
    var city: String? = ""
    var postCode: String? = ""
    var countryId: Int? = 0
    var country: String? = ""
    var dateFormat: Int? = 1
    var timeFormat: Int? = 1
    var distanceFormat: Int? = 1
    /**
     * This default is kept only by rows built with the no-argument constructor. The response
     * constructor overwrites it with the response's time zone.
     */
    var timeZone: String? = Locale.getDefault().toString()
    var allowContactSMS: Boolean? = false
    var allowContactEmail: Boolean? = false
    var allowContactCall: Boolean? = false

    var languageId: Int? = 23

    constructor() {}
    /**
     * The response must not be null, or this first line throws a NullPointerException before any
     * field is set.
     */
    constructor(response: ProfileResponse?) {
        firstName = response!!.firstName
        lastName = response.lastName
        email = response.email
        phone = response.phone
        dobDay = response.dobDay
        dobMonth = response.dobMonth
        dobYear = response.dobYear
        addressLine1 = response.addressLine1
        addressLine2 = response.addressLine2
        city = response.city
        postCode = response.postCode
        countryId = response.countryId
        country = response.country
        dateFormat = DateUtils.valueOrOne(response.dateFormat)
        timeFormat = DateUtils.valueOrOne(response.timeFormat)
        distanceFormat = DateUtils.valueOrOne(response.distanceFormat)
        timeZone = response.timeZone
        allowContactSMS = response.allowContactSMS
        allowContactEmail = response.allowContactEmail
        allowContactCall = response.allowContactCall
        if (response.id > -1) {
            id = response.id
        }
        languageId = response.languageId
    }

    fun toProfileResponse(): ProfileResponse {
        val response = ProfileResponse()
        response.firstName = firstName
        response.lastName = lastName
        // A null email is passed to the formatter as an empty string.
        response.email = TextFormatter.format(email ?: "")
        response.phone = phone
        response.dobDay = dobDay
        response.dobMonth = dobMonth
        response.dobYear = dobYear
        response.addressLine1 = addressLine1
        response.addressLine2 = addressLine2
        response.city = city
        response.postCode = postCode
        response.countryId = countryId
        response.country = country
        response.dateFormat = DateUtils.valueOrOne(dateFormat)
        response.timeFormat = DateUtils.valueOrOne(timeFormat)
        response.distanceFormat = DateUtils.valueOrOne(distanceFormat)
        response.timeZone = timeZone
        response.allowContactSMS = allowContactSMS
        response.allowContactEmail = allowContactEmail
        response.allowContactCall = allowContactCall
        // Both id and languageId must be non-null here, or these lines throw. A row built from a
        // response with a negative id, and not yet read back after insert, still has a null id.
        response.id = id!!
        response.languageId = languageId!!
        return response
    }
}
