package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName

/**
 * Response body for the dealer contact call, where each JSON key is mapped by the SerializedName
 * annotation.
 * Every field is a nullable var with a non-null default: strings default to "", hours and minutes
 * to 0, errors to an empty list and isSuccess to false. A key missing from the payload may
 * therefore show up as either the default or null, depending on how the deserializer builds the
 * object, so callers should handle both.
 */
data class GetDealerContactResponse(
    @SerializedName("ContactAddress")
    var contactAddress: String? = "",
    @SerializedName("ContactEmail")
    var contactEmail: String? = "",
    @SerializedName("ContactFridayCloseHour")
    var contactFridayCloseHour: Int? = 0,
    @SerializedName("ContactFridayCloseMinute")
    var contactFridayCloseMinute: Int? = 0,
    @SerializedName("ContactFridayOpenHour")
    var contactFridayOpenHour: Int? = 0,
    @SerializedName("ContactFridayOpenMinute")
    var contactFridayOpenMinute: Int? = 0,
    @SerializedName("ContactMondayCloseHour")
    var contactMondayCloseHour: Int? = 0,
    @SerializedName("ContactMondayCloseMinute")
    var contactMondayCloseMinute: Int? = 0,
    @SerializedName("ContactMondayOpenHour")
    var contactMondayOpenHour: Int? = 0,
    @SerializedName("ContactMondayOpenMinute")
    var contactMondayOpenMinute: Int? = 0,
    @SerializedName("ContactName")
    var contactName: String? = "",
    @SerializedName("ContactPhone")
    var contactPhone: String? = "",
    @SerializedName("ContactRole")
    var contactRole: String? = "",
    @SerializedName("ContactSaturdayCloseHour")
    var contactSaturdayCloseHour: Int? = 0,
    @SerializedName("ContactSaturdayCloseMinute")
    var contactSaturdayCloseMinute: Int? = 0,
    @SerializedName("ContactSaturdayOpenHour")
    var contactSaturdayOpenHour: Int? = 0,
    @SerializedName("ContactSaturdayOpenMinute")
    var contactSaturdayOpenMinute: Int? = 0,
    @SerializedName("ContactSundayCloseHour")
    var contactSundayCloseHour: Int? = 0,
    @SerializedName("ContactSundayCloseMinute")
    var contactSundayCloseMinute: Int? = 0,
    @SerializedName("ContactSundayOpenHour")
    var contactSundayOpenHour: Int? = 0,
    @SerializedName("ContactSundayOpenMinute")
    var contactSundayOpenMinute: Int? = 0,
    @SerializedName("ContactThursdayCloseHour")
    var contactThursdayCloseHour: Int? = 0,
    @SerializedName("ContactThursdayCloseMinute")
    var contactThursdayCloseMinute: Int? = 0,
    @SerializedName("ContactThursdayOpenHour")
    var contactThursdayOpenHour: Int? = 0,
    @SerializedName("ContactThursdayOpenMinute")
    var contactThursdayOpenMinute: Int? = 0,
    @SerializedName("ContactTuesdayCloseHour")
    var contactTuesdayCloseHour: Int? = 0,
    @SerializedName("ContactTuesdayCloseMinute")
    var contactTuesdayCloseMinute: Int? = 0,
    @SerializedName("ContactTuesdayOpenHour")
    var contactTuesdayOpenHour: Int? = 0,
    @SerializedName("ContactTuesdayOpenMinute")
    var contactTuesdayOpenMinute: Int? = 0,
    @SerializedName("ContactWebsite")
    var contactWebsite: String? = "",
    @SerializedName("ContactWednesdayCloseHour")
    var contactWednesdayCloseHour: Int? = 0,
    @SerializedName("ContactWednesdayCloseMinute")
    var contactWednesdayCloseMinute: Int? = 0,
    @SerializedName("ContactWednesdayOpenHour")
    var contactWednesdayOpenHour: Int? = 0,
    @SerializedName("ContactWednesdayOpenMinute")
    var contactWednesdayOpenMinute: Int? = 0,
    @SerializedName("Errors")
    var errors: List<String>? = listOf(),
    @SerializedName("IsSuccess")
    var isSuccess: Boolean? = false
) {
    /**
     * Formats the opening hours, one line per day; [days] holds the day labels
     * from Monday (index 0) to Sunday (index 6).
     */
    fun getWorkingHour(days: List<String>): String {
        // Each value is interpolated as-is, with no zero-padding, so 9:05 prints as "9:5" and a
        // whole hour as "9:0". A null field prints as the text "null", and the defaults of 0 give
        // "0:0 - 0:0". The result always ends with a trailing newline. days needs at least seven
        // entries or days[6] throws IndexOutOfBoundsException; any entries past index 6 are
        // ignored.
        return "${days[0]}: $contactMondayOpenHour:$contactMondayOpenMinute - $contactMondayCloseHour:$contactMondayCloseMinute" +
                "\n${days[1]}: $contactTuesdayOpenHour:$contactTuesdayOpenMinute - $contactTuesdayCloseHour:$contactTuesdayCloseMinute" +
                "\n${days[2]}: $contactWednesdayOpenHour:$contactWednesdayOpenMinute - $contactWednesdayCloseHour:$contactWednesdayCloseMinute" +
                "\n${days[3]}: $contactThursdayOpenHour:$contactThursdayOpenMinute - $contactThursdayCloseHour:$contactThursdayCloseMinute" +
                "\n${days[4]}: $contactFridayOpenHour:$contactFridayOpenMinute - $contactFridayCloseHour:$contactFridayCloseMinute" +
                "\n${days[5]}: $contactSaturdayOpenHour:$contactSaturdayOpenMinute - $contactSaturdayCloseHour:$contactSaturdayCloseMinute" +
                "\n${days[6]}: $contactSundayOpenHour:$contactSundayOpenMinute - $contactSundayCloseHour:$contactSundayCloseMinute" +
                "\n"
    }
}
