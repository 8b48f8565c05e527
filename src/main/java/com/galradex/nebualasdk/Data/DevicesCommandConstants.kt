package com.galradex.nebualasdk.Data

/**
 * Command codes sent to the device. Indented values are sub-command bytes that only have meaning
 * under the command above them, so the same number (for example 1) recurs across groups.
 */
class DevicesCommandConstants {
    companion object {
        /**
         * This shares the byte value 0x00 with no other top-level command. It is grouped apart
         * from ReadVIN (0x42) and its sub-codes.
         */
        val ReadVIN_BasicScan: Byte = 0x00
        val DownloadConfigFile: Byte = 0x40
            /**
             * Download sub-codes are not contiguous: 5 and 6 are not defined here, so do not
             * assume a range check covers them.
             */
            val DownloadConfigFile_Sub_DownloadHeaderData: Byte = 1
            val DownloadConfigFile_Sub_DownloadBodyData: Byte = 2
            val DownloadConfigFile_Sub_DownloadAbort: Byte = 3
            val DownloadConfigFile_Sub_DownloadRestore: Byte = 4
            val DownloadConfigFile_Sub_ResetToDefault: Byte = 7
            val DownloadConfigFile_CheckRemainingTime: Byte = 8
            val DownloadConfigFile_Sub_VerifyConfigFile: Byte = 9
            val DownloadConfigFile_Sub_GetStatus: Byte = 0x0A
            val DownloadConfigFile_Sub_ActivateNfxMode: Byte = 0x0B

        /**
         * Top-level codes are not in numeric order; check for clashes by value when adding one.
         */
        val GoToSleep: Byte = 0x43
        val ReadVIN: Byte = 0x42
            val ReadVIN_FullScan: Byte = 1

        val ReadPID: Byte = 0x41
            val ReadPID_Sub_GetAvailable: Byte = 1
            val ReadPID_Sub_GetValues: Byte = 2
            val ReadPID_Sub_CheckIgnitionStatus: Byte = 3
            val ReadPID_Sub_CheckVehicleNotInMotion: Byte = 4

        val ObdPortAnalysis: Byte = 0x38

        val OBD2Commands: Byte = 0x46
            val OBD2Commands_Sub_SearchForProtocol: Byte = 1
            val OBD2Commands_Sub_ReadPidManual: Byte = 2
            val OBD2Commands_Sub_ReadPidAuto: Byte = 3
            val OBD2Commands_Sub_ReadPresentDtcs: Byte = 4
            val OBD2Commands_Sub_ReadPendingDtcs: Byte = 5
            val OBD2Commands_Sub_EraseDtcs: Byte = 6
            val OBD2Commands_Sub_ReadHistoricDtcs: Byte = 7

        val ReadDeviceInformation: Byte = 0x18
        val SpecialCommand: Byte = 0x4A
            val SpecialCommand_Sub: Byte = 0x01

        val ExecuteScript: Byte = 0x4B
            val ExecuteScript_Sub: Byte = 0x01

        val SegmentSpacing: Byte = 0x4D
            val SegmentSpacing_Sub: Byte = 0x01

    }

}
