package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName as c_2

/**
 * Response body for the dealer contact call, where each JSON key is mapped by the c_2 annotation.
 * Every field is a nullable var with a non-null default: strings default to "", hours and minutes
 * to 0, errors to an empty list and isSuccess to false. A key missing from the payload may
 * therefore show up as either the default or null, depending on how the deserializer builds the
 * object, so callers should handle both.
 */
data class GetDealerContactResponse(
    @c_2("ContactAddress")
    var contactAddress: String? = "",
    @c_2("ContactEmail")
    var contactEmail: String? = "",
    @c_2("ContactFridayCloseHour")
    var contactFridayCloseHour: Int? = 0,
    @c_2("ContactFridayCloseMinute")
    var contactFridayCloseMinute: Int? = 0,
    @c_2("ContactFridayOpenHour")
    var contactFridayOpenHour: Int? = 0,
    @c_2("ContactFridayOpenMinute")
    var contactFridayOpenMinute: Int? = 0,
    @c_2("ContactMondayCloseHour")
    var contactMondayCloseHour: Int? = 0,
    @c_2("ContactMondayCloseMinute")
    var contactMondayCloseMinute: Int? = 0,
    @c_2("ContactMondayOpenHour")
    var contactMondayOpenHour: Int? = 0,
    @c_2("ContactMondayOpenMinute")
    var contactMondayOpenMinute: Int? = 0,
    @c_2("ContactName")
    var contactName: String? = "",
    @c_2("ContactPhone")
    var contactPhone: String? = "",
    @c_2("ContactRole")
    var contactRole: String? = "",
    @c_2("ContactSaturdayCloseHour")
    var contactSaturdayCloseHour: Int? = 0,
    @c_2("ContactSaturdayCloseMinute")
    var contactSaturdayCloseMinute: Int? = 0,
    @c_2("ContactSaturdayOpenHour")
    var contactSaturdayOpenHour: Int? = 0,
    @c_2("ContactSaturdayOpenMinute")
    var contactSaturdayOpenMinute: Int? = 0,
    @c_2("ContactSundayCloseHour")
    var contactSundayCloseHour: Int? = 0,
    @c_2("ContactSundayCloseMinute")
    var contactSundayCloseMinute: Int? = 0,
    @c_2("ContactSundayOpenHour")
    var contactSundayOpenHour: Int? = 0,
    @c_2("ContactSundayOpenMinute")
    var contactSundayOpenMinute: Int? = 0,
    @c_2("ContactThursdayCloseHour")
    var contactThursdayCloseHour: Int? = 0,
    @c_2("ContactThursdayCloseMinute")
    var contactThursdayCloseMinute: Int? = 0,
    @c_2("ContactThursdayOpenHour")
    var contactThursdayOpenHour: Int? = 0,
    @c_2("ContactThursdayOpenMinute")
    var contactThursdayOpenMinute: Int? = 0,
    @c_2("ContactTuesdayCloseHour")
    var contactTuesdayCloseHour: Int? = 0,
    @c_2("ContactTuesdayCloseMinute")
    var contactTuesdayCloseMinute: Int? = 0,
    @c_2("ContactTuesdayOpenHour")
    var contactTuesdayOpenHour: Int? = 0,
    @c_2("ContactTuesdayOpenMinute")
    var contactTuesdayOpenMinute: Int? = 0,
    @c_2("ContactWebsite")
    var contactWebsite: String? = "",
    @c_2("ContactWednesdayCloseHour")
    var contactWednesdayCloseHour: Int? = 0,
    @c_2("ContactWednesdayCloseMinute")
    var contactWednesdayCloseMinute: Int? = 0,
    @c_2("ContactWednesdayOpenHour")
    var contactWednesdayOpenHour: Int? = 0,
    @c_2("ContactWednesdayOpenMinute")
    var contactWednesdayOpenMinute: Int? = 0,
    @c_2("Errors")
    var errors: List<String>? = listOf(),
    @c_2("IsSuccess")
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
