/*
 * Holds the string keys used to pass values between screens. Each private string is exposed
 * through a read-only getter in the companion, so callers reach it from the class name without an
 * instance. Several strings can be reached under two getter names, one camel-case and one
 * upper-case, and both return the very same value.
 */
package app.datetime

class IntentKeys {
    /**
     * Named, so Java code reaches these members as IntentKeys.Accessor rather than
     * IntentKeys.Companion.
     */
    companion object Accessor {
        /**
         * The writer and the reader must use the identical string, because extras lookups are
         * case-sensitive and a mismatched key simply finds nothing.
         */
        private val keySerialNumber = "KEY_SERIAL_NUMBER"
        private val keyNc1701SerialNumber = "KEY_NC1701_SERIAL_NUMBER"

        private val keyListSerialNumber = "KEY_LIST_SERIAL_NUMBER"
        private val keyConsumerVehicleId = "KEY_CONSUMER_VEHICLE_ID"
        private val keyVehicleName = "KEY_VEHICLE_NAME"
        private val keyVin = "KEY_VIN"
        private val keyLoginResponse = "KEY_LOGIN_RESPONSE"


        private val keyIsDeviceConnected = "KEY_IS_DEVICE_CONNECTED"
        private val keyDeviceDisconnected = "KEY_DEVICE_DISCONNECTED"

        private val keyDiagnosticErrorType = "KEY_DIAGNOSTIC_ERROR_TYPE"
        private val keyDiagnosticErrorMessage = "KEY_DIAGNOSTIC_ERROR_MESSAGE"
        private val keyDiagnosticErrorCode = "KEY_DIAGNOSTIC_ERROR_CODE"
        /**
         * Ends in a lowercase s, so an all-caps spelling of this key would not match it.
         */
        private val keyDiagnosticDtcs = "KEY_DIAGNOSTIC_DTCs"
        private val keyFromDiagnostic = "KEY_FROM_DIAGNOSTIC"

        private val keyIsBackPressExecute = "KEY_IS_BACK_PRESS_EXECUTE"
        private val keyInstallFailed = "KEY_INSTALL_FAILED"
        private val keyLastScan = "KEY_LAST_SCAN"
        /**
         * These two have no KEY_ prefix, and the five below are short lowercase words. Any other
         * extra with the same plain name in the same bundle would overwrite them.
         */
        private val keyShowNotification = "SHOW_NOTIFICATION"
        private val keyCanGoBack = "CAN_GO_BACK"
        private val keyPosition = "position"
        private val keyTitle = "title"
        private  val keyStyle = "style"
        private val keyDescription = "description"
        private val keyImage = "image"

        /**
         * A getter with no backing field: it always returns the private string, and callers cannot
         * assign it.
         */
        val serialNumberKey
            get() = keySerialNumber

        val nc1701SerialNumberKey
            get() = keyNc1701SerialNumber

        val listSerialNumberKey
            get() = keyListSerialNumber

        val consumerVehicleIdKey
            get() = keyConsumerVehicleId

        val vehicleNameKey
            get() = keyVehicleName

        val vinKey
            get() = keyVin

        val loginResponseKey
            get() = keyLoginResponse

        val isBackPressExecuteKey
            get() = keyIsBackPressExecute

        val diagnosticErrorTypeKey
            get() = keyDiagnosticErrorType

        val diagnosticErrorMessageKey
            get() = keyDiagnosticErrorMessage

        val diagnosticErrorCodeKey
            get() = keyDiagnosticErrorCode

        val diagnosticDtcsKey
            get() = keyDiagnosticDtcs

        val fromDiagnosticKey
            get() = keyFromDiagnostic

        val lastScanKey
            get() = keyLastScan

        val installFailedKey
            get() = keyInstallFailed

        val showNotificationKey
            get() = keyShowNotification

        val canGoBackKey
            get() = keyCanGoBack

        val deviceDisconnectedKey
            get() = keyDeviceDisconnected

        val positionKey
            get() = keyPosition

        val titleKey
            get() = keyTitle

        val descriptionKey
            get() = keyDescription

        val imageKey
            get() = keyImage

        /**
         * The same keys under the other names callers use, so a value written under one name is
         * read under another.
         */
        val accessor
            get() = this

        /**
         * Returns the same string as titleKey, so a value put under TITLE is read back under
         * titleKey, since both resolve to "title".
         */
        val TITLE
            get() = keyTitle

        val DESCRIPTION
            get() = keyDescription

        /**
         * The three diagnostic aliases match diagnosticErrorTypeKey, diagnosticErrorMessageKey and
         * diagnosticErrorCodeKey one for one.
         */
        val DIAGNOSTIC_ERROR_TYPE
            get() = keyDiagnosticErrorType

        val DIAGNOSTIC_ERROR_MESSAGE
            get() = keyDiagnosticErrorMessage

        val DIAGNOSTIC_ERROR_CODE
            get() = keyDiagnosticErrorCode

        /**
         * VEHICLE_NAME, INSTALL_FAILED, DEVICE_DISCONNECTED and IS_BACK_PRESS_EXECUTE likewise
         * share their strings with the camel-case getters above.
         */
        val VEHICLE_NAME
            get() = keyVehicleName

        val INSTALL_FAILED
            get() = keyInstallFailed

        val DEVICE_DISCONNECTED
            get() = keyDeviceDisconnected

        val IS_BACK_PRESS_EXECUTE
            get() = keyIsBackPressExecute

        /**
         * Declared in the manifest at signature level and held only by this app: a receiver
         * registered with it hears no other app's broadcast below API 33.
         */
        const val RECEIVER_PERMISSION = "com.octo.mbcd.consumer.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION"
    }
}
