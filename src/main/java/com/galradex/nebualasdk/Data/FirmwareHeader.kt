/*
 * Decodes the fixed-size header at the front of a firmware image into version, revision, key, CRC
 * and block-count fields. All the work happens in init: it slices the first C_HEADERSIZE bytes and
 * cuts each field out at an offset built by chaining the index and size constants. It turns the
 * numeric fields into Int with HexUtils.HexToInt and keeps key and CRC as raw bytes. Each step is
 * logged at verbose level.
 */
package com.galradex.nebualasdk.Data

import app.ble.HexUtils
import app.ble.Logger

class FirmwareHeader(firmware: List<Byte>)
{
    companion object{

        /**
         * Each index is the previous one plus its size, giving file version at 0, firmware version
         * 1, revision 2, key 3 to 5, CRC 6 to 7, total blocks 8 to 9, record bytes 10 to 11 and
         * transmitted blocks 12 to 13.
         */
        private val fileVersionIndex : Int = 0
        private val fileVersionSize : Int = 1
        private val firmwareVersionIndex : Int = fileVersionIndex + fileVersionSize
        private val firmwareVersionSize : Int = 1
        private val firmwareRevisionIndex : Int = firmwareVersionIndex + firmwareVersionSize
        private val firmwareRevisionSize : Int = 1
        private val firmwareKeyIndex : Int = firmwareRevisionIndex + firmwareRevisionSize
        private val firmwareKeySize : Int = 3
        private val firmwareCRCIndex : Int = firmwareKeyIndex + firmwareKeySize
        private val firmwareCRCSize : Int = 2
        private val totalBlockIndex : Int = firmwareCRCIndex + firmwareCRCSize
        private val totalBlockSize : Int = 2
        private val recordBytesIndex : Int = totalBlockIndex + totalBlockSize
        private val recordBytesSize : Int = 2
        private val transmittedBlocksIndex : Int = recordBytesIndex + recordBytesSize
        private val transmisttedBlocksSize : Int = 2

        /**
         * Equals the last offset 12 plus its size 2; resizing any field above needs this kept in
         * step, since init slices only this many bytes.
         */
        val C_HEADERSIZE = 14



    }
    /**
     * Defaults are replaced in init before the constructor returns; the properties stay var so
     * callers can overwrite them.
     */
    var FileVersion: Int = 0
    var FirmwareVersion: Int = 0
    var FirmwareRevision: Int= 0
    var FirmwareKey: List<Byte> = emptyList()
    var FirmwareCRC: List<Byte> = emptyList()
    var TotalBlocks: Int = 0
    var RecordBytesSize: Int = 0
    var TransmittedBlocks: Int = 0

    init{
        val logger = Logger.LoggerInstance
        val tag: String = "nebsdkFirmwareHeader"
        logger.Verbose(tag,"BEGIN")


        // Throws IndexOutOfBoundsException when firmware has fewer than 14 bytes; any bytes past
        // the header are ignored here.
        val firmwareHeader: List<Byte> = firmware.subList(0,C_HEADERSIZE)
        logger.Verbose(tag,"Header ("+ C_HEADERSIZE +" Bytes) extracted -  "+ HexUtils.Print(HexUtils.ToHexStringNoSpace(firmwareHeader)))

        //File Version Decode
        FileVersion = HexUtils.HexToInt(firmwareHeader.subList(fileVersionIndex,fileVersionSize))

        //Firmware Version Decode
        FirmwareVersion = HexUtils.HexToInt(firmwareHeader.subList(
            firmwareVersionIndex,firmwareVersionIndex+firmwareVersionSize))


        //Firmware RevisionId decode
        val revisionData = firmwareHeader.subList(firmwareRevisionIndex,firmwareRevisionIndex+firmwareRevisionSize)
        val revision = HexUtils.HexToInt(revisionData)
        logger.Verbose(tag,"Revision - $revision, from ${HexUtils.Print(HexUtils.ToHexStringNoSpace(revisionData))}")
        FirmwareRevision = revision

        //Firmware Key decode
        val firmwareKey = firmwareHeader.subList(firmwareKeyIndex,firmwareKeyIndex+firmwareKeySize)
        logger.Verbose(tag,"Key Data - ${HexUtils.Print(HexUtils.ToHexStringNoSpace(firmwareKey))}")
        // Key and CRC are kept as byte slices and never converted to numbers.
        FirmwareKey = firmwareKey

        //Firmware CRC Decode
        val firmwareCrc = firmwareHeader.subList(firmwareCRCIndex,firmwareCRCIndex+firmwareCRCSize)
        logger.Verbose(tag,"CRC Data - ${HexUtils.Print(HexUtils.ToHexStringNoSpace(firmwareCrc))}")
        FirmwareCRC = firmwareCrc

        //Total blocks decode
        val totalBlocksData = firmwareHeader.subList(totalBlockIndex,totalBlockIndex+totalBlockSize)
        // Two bytes feed HexToInt here, as they do for record bytes and transmitted blocks, so
        // these counts depend on how it orders multi-byte input.
        val totalBlocks = HexUtils.HexToInt(totalBlocksData)
        logger.Verbose(tag,"Total blocks - $totalBlocks, from "
                +HexUtils.Print(HexUtils.ToHexStringNoSpace(totalBlocksData)))
        TotalBlocks = totalBlocks

        //Record Byte Size decode
        val recordBytes= firmwareHeader.subList(recordBytesIndex,recordBytesIndex+recordBytesSize)
        val recordByteSize = HexUtils.HexToInt(recordBytes)
        logger.Verbose(tag,"Record Byte Size - $recordByteSize, from "+HexUtils.Print(HexUtils.ToHexStringNoSpace(recordBytes)))
        RecordBytesSize = recordByteSize

        //Transmitted blocks size
        val transmittedBlocks = firmwareHeader.subList(transmittedBlocksIndex,transmittedBlocksIndex+transmisttedBlocksSize)
        val transmittedBlocksSize  = HexUtils.HexToInt(transmittedBlocks)
        logger.Verbose(tag,"Transmitted blocks - $transmittedBlocksSize, from "+HexUtils.Print(HexUtils.ToHexStringNoSpace(transmittedBlocks)))

        TransmittedBlocks = transmittedBlocksSize
        logger.Verbose(tag,"END")
    }
}
