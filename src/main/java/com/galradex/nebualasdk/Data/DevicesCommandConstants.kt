/*
 * Gathers the single-byte command codes sent to the device, with each top-level command followed
 * by the indented sub-codes that go with it. Sub-codes restart from small numbers under every
 * command, so a sub-code only has meaning together with its command byte.
 */
package com.galradex.nebualasdk.Data

class DevicesCommandConstants {
    /**
     * The values are plain val, not const, so Kotlin reads them as DevicesCommandConstants.name
     * while Java goes through the Companion getters.
     */
    companion object {
        val readVIN_BasicScan: Byte = 0x00
        val downloadConfigFile: Byte = 0x40
            val downloadConfigFile_Sub_DownloadHeaderData: Byte = 1
            val downloadConfigFile_Sub_DownloadBodyData: Byte = 2
            val downloadConfigFile_Sub_DownloadAbort: Byte = 3
            val downloadConfigFile_Sub_DownloadRestore: Byte = 4
            /**
             * Sub-code numbering jumps from 4 to 7 here, and no value is declared for 5 or 6.
             */
            val downloadConfigFile_Sub_ResetToDefault: Byte = 7
            /**
             * Named without _Sub_ yet numbered in the same run as the sub-codes around it.
             */
            val downloadConfigFile_CheckRemainingTime: Byte = 8
            val downloadConfigFile_Sub_VerifyConfigFile: Byte = 9
            val downloadConfigFile_Sub_GetStatus: Byte = 0x0A
            val downloadConfigFile_Sub_ActivateNfxMode: Byte = 0x0B

        val goToSleep: Byte = 0x43
        val readVIN: Byte = 0x42
            val readVIN_FullScan: Byte = 1

        val readPID: Byte = 0x41
            val readPID_Sub_GetAvailable: Byte = 1
            val readPID_Sub_GetValues: Byte = 2
            val readPID_Sub_CheckIgnitionStatus: Byte = 3
            val readPID_Sub_CheckVehicleNotInMotion: Byte = 4

        val obdPortAnalysis: Byte = 0x38

        val oBD2Commands: Byte = 0x46
            val oBD2Commands_Sub_SearchForProtocol: Byte = 1
            val oBD2Commands_Sub_ReadPidManual: Byte = 2
            val oBD2Commands_Sub_ReadPidAuto: Byte = 3
            val oBD2Commands_Sub_ReadPresentDtcs: Byte = 4
            val oBD2Commands_Sub_ReadPendingDtcs: Byte = 5
            val oBD2Commands_Sub_EraseDtcs: Byte = 6
            val oBD2Commands_Sub_ReadHistoricDtcs: Byte = 7

        val readDeviceInformation: Byte = 0x18
        val specialCommand: Byte = 0x4A
            val specialCommand_Sub: Byte = 0x01

        val executeScript: Byte = 0x4B
            val executeScript_Sub: Byte = 0x01

        val segmentSpacing: Byte = 0x4D
            val segmentSpacing_Sub: Byte = 0x01

    }

}
