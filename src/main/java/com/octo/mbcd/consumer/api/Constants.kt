/*
 * Holds the relative endpoint paths that the API layer calls, grouped under Account, Vehicles,
 * Bookings, Messages and Rewards, plus a date pattern, a language code and the extra keys for the
 * background job. Every value is a const val in a companion object, so callers read
 * Constants.URL_LOGIN without an instance, and each value is a compile-time constant that can
 * serve as an annotation argument.
 */
package com.octo.mbcd.consumer.api

/***
 * This class contains all URL of API and some common constants
 */
class Constants {

    companion object {
        /**
         * Each path below writes the v1 prefix out literally rather than building it from this
         * value, so changing this value alone leaves every path on v1.
         */
        const val URL_VERSION = "v1"
        /**
         * The paths have no leading slash and no host, so each one becomes a full URL only after
         * it is joined to a base address.
         */
        const val URL_LOGIN = "v1/Angel/Account/Connect"
        const val URL_THIS_WILL_FAIL = "v1/Angel/Account/ThisWillFail"
        const val URL_VALIDATE_TOKEN = "v1/Angel/Account/Validate"
        const val URL_REGISTER = "v1/Angel/Account/Register"
        const val URL_GET_PROFILE = "v1/Angel/Account/DownloadProfile"
        const val URL_RESET_PASSWORD_MAIL = "v1/Angel/Account/SendPasswordResetEmail"
        const val URL_DELETE_ACCOUNT = "v1/Angel/Account/DeleteConsumerAccount"
        const val URL_UPDATE_PROFILE = "v1/Angel/Account/UpdateProfile"
        const val URL_SET_PHONE_NUMBER = "v1/Angel/Account/SetConsumerPhone"
        const val URL_CHANGE_PASSWORD = "v1/Angel/Account/ChangePassword"
        const val URL_LANGUAGE_LIST = "v1/Angel/Account/ListAvailableLanguages"
        const val URL_SET_TERMS_AND_CONDITIONS = "v1/Angel/Account/RecordTermsAndConditions"
        const val URL_GET_TERMS_AND_CONDITIONS = "v1/Angel/Account/DownloadTermsAndConditions"
        const val URL_UPDATE_PROFILE_IMAGE = "v1/Angel/Account/UploadConsumerProfileImage"
        const val URL_GET_PROFILE_IMAGE = "v1/Angel/Account/DownloadConsumerProfileImage"
        const val URL_GET_QUALIFY_REWARDS = "v1/Angel/Account/ListQualifyingRewards"
        const val URL_GET_AVAILABLE_POINTS = "v1/Angel/Account/GetAvailablePoints"
        const val URL_GET_DEALER_CONTACT = "v1/Angel/Account/GetDealerContactDetails"
        const val URL_POINTS_HISTORY = "v1/Angel/Account/ListPointTransactionHistory"
        const val URL_RECORD_FB_TOKEN = "v1/Angel/Account/RecordFirebaseMessagingToken"
        /**
         * The Vehicles paths start here; ListVehicleServiceElements also uses the Vehicles
         * segment, even though it sits among the booking paths further down.
         */
        const val URL_GET_VEHICLES = "v1/Angel/Vehicles/GetVehicles"
        const val URL_GET_VEHICLE_DETAIL = "v1/Angel/Vehicles/GetVehicleDetail"
        const val URL_DELETE_VEHICLE_DETAIL = "v1/Angel/Vehicles/DeleteVehicleDetails"
        const val URL_UPDATE_VEHICLE_DETAIL = "v1/Angel/Vehicles/UpdateVehicleDetails"
        const val URL_VEHICLE_MAKE = "v1/Angel/Vehicles/GetVehicleMakes"
        const val URL_VEHICLE_MAKE_YEAR = "v1/Angel/Vehicles/GetVehicleMakeYears"
        const val URL_VEHICLE_MODELS = "v1/Angel/Vehicles/GetVehicleModels"
        const val URL_MANUALLY_CREATE_VEHICLE = "v1/Angel/Vehicles/ManuallyCreateVehicle"
        const val URL_UPDATE_VEHICLE_SERVICE_RECORDS = "v1/Angel/Vehicles/UpdateConsumerVehicleServiceRecords"
        const val URL_GET_VEHICLE_SERVICE_RECORDS = "v1/Angel/Vehicles/ListConsumerVehicleServiceRecords"
        const val URL_UPLOAD_VEHICLE_PHOTO = "v1/Angel/Vehicles/UploadVehiclePhoto"
        const val URL_GET_VEHICLE_CONDITION = "v1/Angel/Vehicles/GetVehicleCondition"
        const val URL_SERVICE_TYPE = "v1/Angel/Bookings/GetServiceElementTypes"
        const val URL_GET_BOOKING_LOCATION = "v1/Angel/Bookings/GetBookingLocations"
        const val URL_GET_BOOKING_DAYS = "v1/Angel/Bookings/GetBookingDays"
        const val URL_GET_BOOKING_TIME = "v1/Angel/Bookings/GetBookingTimes"
        const val URL_GET_BOOKING_TYPE = "v1/Angel/Bookings/GetBookingTypes"
        const val URL_SAVE_BOOKING = "v1/Angel/Bookings/SaveBooking"
        const val URL_GET_VEHICLE_SERVICES = "v1/Angel/Vehicles/ListVehicleServiceElements"
        const val URL_GET_BOOKINGS = "v1/Angel/Bookings/GetBookings"
        const val URL_DELETE_BOOKING = "v1/Angel/Bookings/DeleteBooking"
        const val URL_RESCHEDULE_BOOKING = "v1/Angel/Bookings/RescheduleBooking"
        const val URL_GET_MESSAGES = "v1/Angel/Messages/GetMessages"
        const val URL_MARK_MESSAGE_AS_READ = "v1/Angel/Messages/MarkAsRead"
        /**
         * The pattern uses SimpleDateFormat-style letters: a date, a literal T, then 24-hour time
         * to the second, with no time zone and no fraction of a second.
         */
        const val DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss"
        const val URL_REWARD_CHALLENGES = "v1/Angel/Rewards/Challenges"
        /**
         * The {challengeId} segment is a placeholder, and the path is only valid once a challenge
         * id replaces it.
         */
        const val URL_START_CHALLENGE = "v1/Angel/Rewards/StartChallenge/{challengeId}"
        const val URL_REWARD_COUPONS = "v1/Angel/Rewards/Coupons"
        const val URL_LOG_BACKGROUND_READING = "v1/Angel/Vehicles/LogBackgroundReading"
        /**
         * Lower-case language and region tag, joined by a hyphen.
         */
        const val LANG_US = "en-us"
        /**
         * Extra keys of the background reading job; same strings as the IntentKeys ones.
         */
        const val KEY_SERIAL_NUMBER = "KEY_SERIAL_NUMBER"
        /**
         * Each value spells out its own constant name, and the value, not the name, is what gets
         * stored and looked up, so keep the two in step when renaming.
         */
        const val KEY_LIST_SERIAL_NUMBER = "KEY_LIST_SERIAL_NUMBER"
        const val KEY_CONSUMER_VEHICLE_ID = "KEY_CONSUMER_VEHICLE_ID"
    }
}
