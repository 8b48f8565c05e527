/*
 * Translates raw integer status codes from VIN analysis and scanner serial checks into message
 * keys, a boolean or a three-way diagnostics decision. Each method compares the incoming Int
 * against the status fields of AnalyseVINStatus or ScannerStatus in an ordered if-else chain, so
 * the first matching group wins and any unlisted code falls to the last branch. The keys from
 * getAnalyseVINMessage feed getAnalyseVINMessageForQR, which resolves them to string resources
 * through ErrorHelper. All methods sit in the companion object and hold no state.
 */
package com.octo.mbcd.consumer.api.status_response

import android.content.Context
import app.datetime.ErrorHelper
import com.octo.mbcd.consumer.R

class ResponseMessage{

    /**
     * The constructor parameter is not a val, so the numbers cannot be read back; callers compare
     * the enum constants themselves.
     */
    enum class DiagnosticRequirementStatus(status: Int) {
        Fail_No_Diagnostics(0),
        Fail_Must_Add_Vehicle(1),
        Proceed(2)
    }
    companion object{

        /**
         * Groups related codes under one key: VINEmpty (0) and VINInvalid (1) both give
         * InvalidVIN, and UnknownDealerScanner (15), Error_InvalidSerialNumber (14) and
         * VoucherRejected (-1) all give VoucherRejected.
         */
        fun getAnalyseVINMessage(status: Int): String {

            if (status == AnalyseVINStatus.VINEmpty.status
                || status == AnalyseVINStatus.VINInvalid.status){
                return "AnalyseVINStatus.InvalidVIN"
            }else if (status == AnalyseVINStatus.VINUnknown.status
                || status == AnalyseVINStatus.MultipleModels.status){
                return "AnalyseVINStatus.UnknownVIN"
            }else if (status == AnalyseVINStatus.VehicleHasCreatedNoDiagnostics.status){
                return "AnalyseVINStatus.NoDiagnosticVIN"
            }else if (status == AnalyseVINStatus.ScannerNotAuthorised.status){
                return "AnalyseVINStatus.ScannerNotAuthorised"
            }else if (status == AnalyseVINStatus.VehicleNotAuthorised.status){
                return "AnalyseVINStatus.VehicleNotAuthorised"
            }else if (status == AnalyseVINStatus.UnknownDealerScanner.status
                || status == AnalyseVINStatus.Error_InvalidSerialNumber.status
                || status == AnalyseVINStatus.VoucherRejected.status){
                return "AnalyseVINStatus.VoucherRejected"
            }else if (status == AnalyseVINStatus.VehicleRequiresIdentification.status
                || status == AnalyseVINStatus.ConfigFileRequired.status
                || status == AnalyseVINStatus.ConfigFileVerificationRequired.status
                || status == AnalyseVINStatus.DeviceInstallationRequired.status
                || status == AnalyseVINStatus.ConfigFileSupplied.status){
                // The five identification and config-file codes return an empty key; these are
                // exactly the codes for which getAnalyseVINStatus returns true.
                return ""
            }else{
                // Any code with no enum entry, for example 4, lands here.
                return "AnalyseVINStatus.UnknownError"
            }
        }

        /**
         * Diagnostics variant: unknown or ambiguous VINs (2, 3) share the NoDiagnostics key with
         * empty, invalid and no-diagnostics codes instead of getting UnknownVIN.
         */
        fun getAnalyseVINMessageForDiagnostics(status: Int): String {

            if (status == AnalyseVINStatus.VINEmpty.status
                || status == AnalyseVINStatus.VINInvalid.status
                || status == AnalyseVINStatus.VINUnknown.status
                || status == AnalyseVINStatus.MultipleModels.status
                || status == AnalyseVINStatus.VehicleHasCreatedNoDiagnostics.status){
                return "AnalyseVINStatus.NoDiagnostics"
            }else if (status == AnalyseVINStatus.ScannerNotAuthorised.status){
                return "AnalyseVINStatus.ScannerNotAuthorised"
            }else if (status == AnalyseVINStatus.VehicleNotAuthorised.status){
                return "AnalyseVINStatus.VehicleNotAuthorised"
            }else if (status == AnalyseVINStatus.UnknownDealerScanner.status
                || status == AnalyseVINStatus.Error_InvalidSerialNumber.status
                || status == AnalyseVINStatus.VoucherRejected.status){
                return "AnalyseVINStatus.VoucherRejected"
            }else if (status == AnalyseVINStatus.VehicleRequiresIdentification.status
                || status == AnalyseVINStatus.ConfigFileRequired.status
                || status == AnalyseVINStatus.ConfigFileVerificationRequired.status
                || status == AnalyseVINStatus.DeviceInstallationRequired.status){
                // ConfigFileSupplied (10) is not in this group, so here it reaches the
                // UnknownError branch, unlike in getAnalyseVINMessage.
                return "AnalyseVINStatus.VehicleInstallationNeeded"
            }else{
                return "AnalyseVINStatus.UnknownError"
            }
        }
        /**
         * Resolves the key from getAnalyseVINMessage to a string resource through ErrorHelper;
         * when that lookup gives null, the vin_decoded_successfully text is returned instead.
         */
        fun getAnalyseVINMessageForQR(status: Int,context:Context): String {
            val message = getAnalyseVINMessage(status)
            val stringRes: Int? = ErrorHelper.getErrorStringRes(message, true)
            return context.getString((stringRes ?: R.string.vin_decoded_successfully))
        }

        /**
         * True only for codes 6 to 10, the same set that getAnalyseVINMessage maps to an empty
         * key.
         */
        fun getAnalyseVINStatus(status: Int): Boolean {
            return status == AnalyseVINStatus.VehicleRequiresIdentification.status
                    || status == AnalyseVINStatus.ConfigFileRequired.status
                    || status == AnalyseVINStatus.ConfigFileVerificationRequired.status
                    || status == AnalyseVINStatus.DeviceInstallationRequired.status
                    || status == AnalyseVINStatus.ConfigFileSupplied.status
        }

        /**
         * Only ConfigFileSupplied (10) gives Proceed. The authorisation codes split:
         * VehicleNotAuthorised (16) gives Fail_No_Diagnostics while ScannerNotAuthorised (11)
         * gives Fail_Must_Add_Vehicle.
         */
        fun getAnalyseVINStatusForDiagnostics(status: Int): DiagnosticRequirementStatus {

            if (status == AnalyseVINStatus.VINEmpty.status
                || status == AnalyseVINStatus.VINInvalid.status
                || status == AnalyseVINStatus.VINUnknown.status
                || status == AnalyseVINStatus.MultipleModels.status
                || status == AnalyseVINStatus.VehicleNotAuthorised.status
                || status == AnalyseVINStatus.VehicleHasCreatedNoDiagnostics.status){
                return DiagnosticRequirementStatus.Fail_No_Diagnostics
            }else if (status == AnalyseVINStatus.UnknownDealerScanner.status
                || status == AnalyseVINStatus.Error_InvalidSerialNumber.status
                || status == AnalyseVINStatus.VehicleRequiresIdentification.status
                || status == AnalyseVINStatus.ConfigFileRequired.status
                || status == AnalyseVINStatus.ConfigFileVerificationRequired.status
                || status == AnalyseVINStatus.DeviceInstallationRequired.status
                || status == AnalyseVINStatus.ScannerNotAuthorised.status){
                return DiagnosticRequirementStatus.Fail_Must_Add_Vehicle
            }else if (status == AnalyseVINStatus.ConfigFileSupplied.status){
                return DiagnosticRequirementStatus.Proceed
            }else{
                // VoucherRejected (-1) and any unlisted code end here, so they are treated as no
                // diagnostics.
                return DiagnosticRequirementStatus.Fail_No_Diagnostics
            }
        }

        /**
         * OK (0) and any unknown code give an empty string.
         */
        fun getScanSerialNumberMessage(status: Int): String {

            if (status == ScannerStatus.Error_NotAvailable.status){
                return "ScannerStatus.NotAvailable"
            }else if (status == ScannerStatus.Error_DealerMissing.status){
                return "ScannerStatus.DealerMissing"
            }
            else if (status == ScannerStatus.Error_InvalidSerialNumber.status){
                return "ScannerStatus.InvalidSerialNumber"
            }
            else{
                return ""
            }
        }
    }

}
