/*
 * Turns failed network results into user-facing text and numeric codes, maps dotted status codes
 * of the form "Group.Reason" to Android string resource ids, and checks email and password input.
 * All members sit in a stateless companion object, so they can be called in any order.
 * getErrorCode, getErrorMessage and getHttpErrorMessage pass the raw error text to
 * parseErrorResponse, which uses Gson to read it as an ErrorResponse. The two message builders
 * then pick the first text available: a formatted error code, then the first listed error, then a
 * generic unknown-error string. The four pattern-based password checks compile their regular
 * expression on each call and write a debug log line with the match result.
 */
package app.datetime

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import com.galradex.nebualasdk.Data.APIResults.ResponseWrapper
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.model.ErrorResponse
import com.octo.mbcd.consumer.model.ErrorResponseOpenAM
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.util.regex.Pattern
import retrofit2.HttpException

class ErrorHelper {

    /**
     * Everything is reached through the companion, for example ErrorHelper.getErrorCode(wrapper),
     * so no ErrorHelper instance is needed.
     */
    companion object {

        // Response code 1000 maps to -1 and 401 to -2; otherwise the server's error code, or -3 if none.
        fun getErrorCode(responseWrapper: ResponseWrapper<*>): Int {
            // The code is tested for 1000 first, then for 401, so the error body is parsed only
            // when neither matches.
            val code = responseWrapper.responseCode
            if (code == 1000) return -1
            if (code == 401) return -2
            // If Gson yields null, or the parsed errorCode is null, the result falls back to -3.
            // For example, code 500 with the body {"errorCode":42} gives 42, and code 500 with an
            // empty body gives -3.
            return parseErrorResponse(responseWrapper.responseError)?.errorCode ?: -3
        }

        /**
         * Builds the message from a ResponseWrapper, ranking its sources the same way
         * getHttpErrorMessage does.
         */
        fun getErrorMessage(responseWrapper: ResponseWrapper<*>, context: Context): String {
            return try {
                // For response code 1000, responseMessage is returned as it is, and the error body
                // is never read.
                if (responseWrapper.responseCode != 1000) {
                    val errorResponse = parseErrorResponse(responseWrapper.responseError)
                    val errorCode = errorResponse?.errorCode
                    // For a 401 the raw responseError text is returned unchanged, so the parse
                    // result above has no effect on this branch.
                    if (responseWrapper.responseCode == 401) responseWrapper.responseError
                    else errorCode?.let { context.getString(R.string.error_code_message, it.toString()) }
                        ?: (if (errorResponse?.errors?.isNotEmpty() == true) {
                            // A present errorCode takes precedence: errorCode 42 becomes
                            // error_code_message formatted with "42". The first entry of errors is
                            // shown only when there is no code, and unknown_error only when both
                            // are missing.
                            errorResponse.errors[0]
                        } else context.getString(R.string.unknown_error))
                } else responseWrapper.responseMessage
            } catch (e: Exception) {
                // Any exception in the branches above becomes its message text. This is the string
                // "null" when the exception has no message, because calling toString on a null
                // String? gives "null".
                e.message.toString()
            }
        }

        /**
         * Does the same as getErrorMessage, but starts from a Throwable that is expected to be a
         * Retrofit HttpException.
         */
        fun getHttpErrorMessage(error: Throwable, context: Context): String {
            try {
                val errorMessage: String?
                val errorBody = (error as HttpException).response()?.errorBody()?.string()
                // The body is parsed only when one exists; a missing body leaves errorResponse
                // null, so the fallback chain ends in unknown_error.
                val errorResponse = if (errorBody != null) parseErrorResponse(errorBody) else null
                // A 401 is found by searching the exception message for "401", because Retrofit's
                // HttpException puts the status code in its message.
                errorMessage = if (error.message!!.contains("401")) {
                    // A 401 with no error body returns an empty string rather than a resource
                    // text.
                    errorBody ?: ""
                } else {
                    // This branch uses the same order as getErrorMessage: the formatted errorCode
                    // first, then errors[0], then unknown_error.
                    val errorCode = errorResponse?.errorCode
                    errorCode?.let { context.getString(R.string.error_code_message, it.toString()) }
                        ?: (if (errorResponse?.errors?.isNotEmpty() == true) {
                            errorResponse.errors[0]
                        } else context.getString(R.string.unknown_error))
                }
                // The result is one of these: the raw body for a 401, a formatted code, a server
                // error string, or the unknown_error text.
                return errorMessage
            } catch (classCastException: ClassCastException) {
                // Non-HTTP throwables, such as I/O failures, return their own message, or "null"
                // when they have none.
                return error.message.toString()
            }
        }

        /**
         * Trims the text and removes CR and LF characters before parsing. For example, "
         * {\"errorCode\":7}\n" is read as {"errorCode":7}. Malformed JSON is caught and gives
         * null. Gson also returns null for input that is empty or only whitespace.
         */
        fun parseErrorResponse(rawJson: String): ErrorResponse? {
            val json = rawJson.trim()
            val cleanedString = json.toString().replace("\n", "").replace("\r", "")
            return try {
                Gson().fromJson(cleanedString, ErrorResponse::class.java)
            } catch (ex: JsonParseException) {
                null
            }
        }

        /**
         * Applies the same trim, line-break removal and null-on-JsonParseException steps as
         * parseErrorResponse, but reads the text into ErrorResponseOpenAM.
         */
        fun parseErrorResponseOpenAM(rawJson: String): ErrorResponseOpenAM? {
            val json = rawJson.trim()
            val cleanedString = json.toString().replace("\n", "").replace("\r", "")
            return try {
                Gson().fromJson(cleanedString, ErrorResponseOpenAM::class.java)
            } catch (ex: JsonParseException) {
                null
            }
        }

        // region string resource getters
        fun getErrorGroupRes(errorCode: String): Int? {
            // The group is the text before the first dot, so "ReadVINRequest.EmptyData" gives
            // "ReadVINRequest". A code with no dot is used whole as the group.
            val group = errorCode.split(".").firstOrNull() ?: ""
            // Matching is exact and case-sensitive. Any group not listed returns null, so callers
            // must handle the case where no resource exists.
            return when (group) {
                "NetworkStatus" -> R.string.NetworkStatus
                "ScannerStatus" -> R.string.ScannerStatus
                "DeviceStatus" -> R.string.DeviceStatus
                "BluetoothStatus" -> R.string.BluetoothStatus
                "SubmitLogRequestStatus" -> R.string.SubmitLogRequestStatus
                "ScanningStatus" -> R.string.ScanningStatus
                "AnalyseVINStatus" -> R.string.AnalyseVINStatus
                "ConfigFileRequestStatus" -> R.string.ConfigFileRequestStatus
                "ParametersRequestStatus" -> R.string.ParametersRequestStatus
                "InstallConfigFile" -> R.string.InstallConfigFile
                "IdentifyVehicleScriptResult" -> R.string.IdentifyVehicleScriptResult
                "ReadVINRequest" -> R.string.ReadVINRequest
                "EraseConfigFile" -> R.string.EraseConfigFile
                "ReadOBDDTC" -> R.string.ReadOBDDTC
                "ReadPendingOBDDTC" -> R.string.ReadPendingOBDDTC
                "ReadHistoricOBDDTC" -> R.string.ReadHistoricOBDDTC
                "ExecuteDTCScriptResult" -> R.string.ExecuteDTCScriptResult
                "ReadMotionStatus" -> R.string.ReadMotionStatus
                "ReadIgnitionStatus" -> R.string.ReadIgnitionStatus
                "HealthCheckDataStatus" -> R.string.HealthCheckDataStatus
                "HealthCheckOpenStatus" -> R.string.HealthCheckOpenStatus
                "HealthCheckCloseStatus" -> R.string.HealthCheckCloseStatus
                "FirmwareUpdate" -> R.string.FirmwareUpdate
                else -> null
            }
        }

        /**
         * Looks up the full dotted code, and only an exact, case-sensitive match returns an id.
         * There is no fallback to the group here, so an unlisted reason under a known group, such
         * as "FirmwareUpdate.Other", returns null. getErrorGroupRes still resolves that code's
         * group.
         */
        fun getErrorStringRes(errorCode: String, isReadVinForInstall: Boolean): Int? {
            return when (errorCode) {
                "NetworkStatus.AuthenticationError" -> R.string.NetworkStatus_AuthenticationError
                "NetworkStatus.NoResponse" -> R.string.NetworkStatus_NoResponse
                "ScannerStatus.DealerMissing" -> R.string.ScannerStatus_DealerMissing
                "ScannerStatus.InvalidSerialNumber" -> R.string.ScannerStatus_InvalidSerialNumber
                "ScannerStatus.NotAvailable" -> R.string.ScannerStatus_NotAvailable
                "DeviceStatus.GenericError" -> R.string.DeviceStatus_GenericError
                "DeviceStatus.PreviousCommandInProgress" -> R.string.DeviceStatus_PreviousCommandInProgress
                "BluetoothStatus.ConnectionFailed" -> R.string.BluetoothStatus_ConnectionFailed
                "BluetoothStatus.BluetoothDisabled" -> R.string.BluetoothStatus_BluetoothDisabled
                "BluetoothStatus.DeviceDisconnected" -> R.string.BluetoothStatus_DeviceDisconnected
                "SubmitLogRequestStatus.EmptyLogFile" -> R.string.SubmitLogRequestStatus_EmptyLogFile
                "SubmitLogRequestStatus.ErrorSendingLog" -> R.string.SubmitLogRequestStatus_ErrorSendingLog
                "ScanningStatus.IdleTimedOut" -> R.string.ScanningStatus_IdleTimedOut
                "ScanningStatus.RegistrationError" -> R.string.ScanningStatus_RegistrationError
                "ConfigFileRequestStatus.ConfigFileNotAvailable" -> R.string.ConfigFileRequestStatus_ConfigFileNotAvailable
                "ConfigFileRequestStatus.DownloadQuotaExceeded" -> R.string.ConfigFileRequestStatus_DownloadQuotaExceeded
                "ConfigFileRequestStatus.ExceptionOccurred" -> R.string.ConfigFileRequestStatus_ExceptionOccurred
                "ConfigFileRequestStatus.GenericFailure" -> R.string.ConfigFileRequestStatus_GenericFailure
                "ParametersRequestStatus.ConfigFileNotAvailable" -> R.string.ParametersRequestStatus_ConfigFileNotAvailable
                "ParametersRequestStatus.DescriptionsNotAvailable" -> R.string.ParametersRequestStatus_DescriptionsNotAvailable
                "ParametersRequestStatus.GenericFailure" -> R.string.ParametersRequestStatus_GenericFailure
                "InstallConfigFile.AlreadyInstalled" -> R.string.InstallConfigFile_AlreadyInstalled
                "InstallConfigFile.AuthKeyFailure" -> R.string.InstallConfigFile_AuthKeyFailure
                "InstallConfigFile.GenericFailure" -> R.string.InstallConfigFile_GenericFailure
                "InstallConfigFile.WrongFirmwareStatus" -> R.string.InstallConfigFile_WrongFirmwareStatus
                "ReadVINRequest.NoEcuReplied" -> {
                    // Four ReadVINRequest reasons have separate install and diagnostic strings,
                    // chosen by isReadVinForInstall. ReadVINRequest.IgnitionOff uses one string
                    // for both, and every other code ignores the flag.
                    if (isReadVinForInstall) R.string.ReadVINRequest_NoEcuReplied_install else R.string.ReadVINRequest_NoEcuReplied_diagnostic
                }
                "ReadVINRequest.EmptyData" -> {
                    if (isReadVinForInstall) R.string.ReadVINRequest_EmptyData_install else R.string.ReadVINRequest_EmptyData_diagnostic
                }
                "ReadVINRequest.NotPresentOrInvalid" -> {
                    if (isReadVinForInstall) R.string.ReadVINRequest_NotPresentOrInvalid_install else R.string.ReadVINRequest_NotPresentOrInvalid_diagnostic
                }
                "ReadVINRequest.GenericError" -> {
                    if (isReadVinForInstall) R.string.ReadVINRequest_GenericError_install else R.string.ReadVINRequest_GenericError_diagnostic
                }
                "ReadVINRequest.IgnitionOff" -> R.string.ReadVINRequest_IgnitionOff
                "EraseConfigFile.GenericFailure" -> R.string.EraseConfigFile_GenericFailure
                "IdentifyVehicleScriptResult.GenericError" -> R.string.IdentifyVehicleScriptResult_GenericError
                "IdentifyVehicleScriptResult.VINNotValid" -> R.string.IdentifyVehicleScriptResult_VINNotValid
                "IdentifyVehicleScriptResult.ScriptDownloadError" -> R.string.IdentifyVehicleScriptResult_ScriptDownloadError
                "IdentifyVehicleScriptResult.ScriptExecutionError" -> R.string.IdentifyVehicleScriptResult_ScriptExecutionError
                "IdentifyVehicleScriptResult.AuthenticationError" -> R.string.IdentifyVehicleScriptResult_AuthenticationError
                "IdentifyVehicleScriptResult.ProcessResultsError" -> R.string.IdentifyVehicleScriptResult_ProcessResultsError
                "IdentifyVehicleScriptResult.PreviousScriptInProgress" -> R.string.IdentifyVehicleScriptResult_PreviousScriptInProgress
                "ReadOBDDTC.GenericFailure" -> R.string.ReadOBDDTC_GenericFailure
                "ReadPendingOBDDTC.GenericFailure" -> R.string.ReadPendingOBDDTC_GenericFailure
                "ReadHistoricOBDDTC.GenericFailure" -> R.string.ReadHistoricOBDDTC_GenericFailure
                "ExecuteDTCScriptResult.AuthenticationError" -> R.string.ExecuteDTCScriptResult_AuthenticationError
                "ExecuteDTCScriptResult.GenericError" -> R.string.ExecuteDTCScriptResult_GenericError
                "ExecuteDTCScriptResult.ProcessResultsError" -> R.string.ExecuteDTCScriptResult_ProcessResultsError
                "ExecuteDTCScriptResult.RetrieveDTCError" -> R.string.ExecuteDTCScriptResult_RetrieveDTCError
                "ExecuteDTCScriptResult.ScriptDownloadError" -> R.string.ExecuteDTCScriptResult_ScriptDownloadError
                "ExecuteDTCScriptResult.ScriptExecutionError" -> R.string.ExecuteDTCScriptResult_ScriptExecutionError
                "ExecuteDTCScriptResult.VINNotValid" -> R.string.ExecuteDTCScriptResult_VINNotValid
                "ExecuteDTCScriptResult.PreviousScriptInProgress" -> R.string.ExecuteDTCScriptResult_PreviousScriptInProgress
                "ReadMotionStatus.GenericFailure" -> R.string.ReadMotionStatus_GenericFailure
                "ReadMotionStatus.VehicleInMotion" -> R.string.ReadMotionStatus_VehicleInMotion
                "ReadIgnitionStatus.GenericFailure" -> R.string.ReadIgnitionStatus_GenericFailure
                "ReadIgnitionStatus.DeviceError" -> R.string.ReadIgnitionStatus_DeviceError
                "AnalyseVINStatus.GenericFailure" -> R.string.AnalyseVINStatus_GenericFailure
                "AnalyseVINStatus.NoDiagnosticVIN" -> R.string.AnalyseVINStatus_NoDiagnosticVIN
                "AnalyseVINStatus.NoDiagnostics" -> R.string.AnalyseVINStatus_NoDiagnostics
                "AnalyseVINStatus.UnknownError" -> R.string.AnalyseVINStatus_UnknownError
                "AnalyseVINStatus.UnknownVIN" -> R.string.AnalyseVINStatus_UnknownVIN
                "AnalyseVINStatus.VehicleInstallationNeeded" -> R.string.AnalyseVINStatus_VehicleInstallationNeeded
                "AnalyseVINStatus.VehicleNotAuthorised" -> R.string.AnalyseVINStatus_VehicleNotAuthorised
                "AnalyseVINStatus.InvalidVIN" -> R.string.AnalyseVINStatus_InvalidVIN
                "AnalyseVINStatus.ConfigFileRequiredVINMismatch" -> R.string.AnalyseVINStatus_ConfigFileRequiredVINMismatch
                "AnalyseVINStatus.ScannerNotAuthorised" -> R.string.AnalyseVINStatus_ScannerNotAuthorised
                "AnalyseVINStatus.VoucherRejected" -> R.string.AnalyseVINStatus_VoucherRejected
                "HealthCheckDataStatus.GenericFailure" -> R.string.HealthCheckDataStatus_GenericFailure
                "HealthCheckOpenStatus.GenericFailure" -> R.string.HealthCheckOpenStatus_GenericFailure
                "HealthCheckCloseStatus.GenericFailure" -> R.string.HealthCheckCloseStatus_GenericFailure
                "FirmwareUpdate.GenericFailure" -> R.string.FirmwareUpdate_GenericFailure
                "FirmwareUpdate.LastUpdateFailed" -> R.string.FirmwareUpdate_LastUpdateFailed
                else -> null
            }
        }

        /**
         * Forwards its arguments unchanged to getErrorStringRes, so both return the same id for
         * every input.
         */
        fun getErrorMessageRes(errorCode: String, isReadVinForInstall: Boolean): Int? =
            getErrorStringRes(errorCode, isReadVinForInstall)
        // endregion

        fun isValidEmail(email: String): Boolean = !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()

        /**
         * Exactly 8 characters passes and 7 fails. Length counts UTF-16 chars, so one emoji counts
         * as two.
         */
        fun hasMinLength(password: String): Boolean = !TextUtils.isEmpty(password) && password.length >= 8

        fun hasSymbol(password: String): Boolean {
            // Inside the character class, the doubled escaping produces one literal backslash, and
            // the trailing hyphen is literal. The leading and trailing .* let matches() succeed
            // when any single listed symbol appears anywhere. For example, "abc!" matches and
            // "abc" does not.
            val pattern = ".*[$&+,:;=\\\\?@#|/'<>.^*()%!{}-].*"
            val compiledPattern = Pattern.compile(pattern)
            // The matcher runs twice, once for this log line and once for the return value. Only
            // the boolean result is logged, not the password.
            Log.d("AlexQ", "hasSymbol is Match: ${compiledPattern.matcher(password).matches()}")
            // An empty password returns false without relying on the pattern result.
            return !TextUtils.isEmpty(password) && compiledPattern.matcher(password).matches()
        }

        fun hasUpperCase(password: String): Boolean {
            // The range [A-Z] covers only ASCII letters, so "É" does not count as uppercase.
            val pattern = ".*[A-Z].*"
            val compiledPattern = Pattern.compile(pattern)
            Log.d("AlexQ", "hasUpperCase is Match: ${compiledPattern.matcher(password).matches()}")
            return !TextUtils.isEmpty(password) && compiledPattern.matcher(password).matches()
        }

        fun hasLowerCase(password: String): Boolean {
            // The range [a-z] covers ASCII only, so "ß" or "é" alone does not satisfy this check.
            val pattern = ".*[a-z].*"
            val compiledPattern = Pattern.compile(pattern)
            Log.d("AlexQ", " hasLowerCase is Match: ${compiledPattern.matcher(password).matches()}")
            return !TextUtils.isEmpty(password) && compiledPattern.matcher(password).matches()
        }

        fun hasDigit(password: String): Boolean {
            // \d without the UNICODE_CHARACTER_CLASS flag matches only 0 to 9, so other script
            // digits fail.
            val pattern = ".*\\d.*"
            val compiledPattern = Pattern.compile(pattern)
            Log.d("AlexQ", "hasDigital is Match: ${compiledPattern.matcher(password).matches()}")
            return !TextUtils.isEmpty(password) && compiledPattern.matcher(password).matches()
        }

        /**
         * Uses the same "401" substring test as getHttpErrorMessage, but accepts any Throwable. It
         * returns true for any message containing those three characters, including one that
         * mentions "4010".
         */
        fun isUnauthorized(error: Throwable): Boolean = error.message!!.contains("401")
    }
}
