/*
 * Decodes a tool-information command response into firmware status, firmware version, active
 * partition, serial number and tool name. Nothing is decoded in advance: each property reads the
 * stored response's bytes at fixed offsets every time it is accessed. firmwareStatus decides
 * whether a version string is produced, toolType selects the serial-number layout, and toolName
 * builds on serialNumber. A failed response gives Unknown, an empty string, "Missing" or the
 * response message instead of decoded values.
 */
package com.galradex.nebualasdk.Data

import com.galradex.nebualasdk.Data.Values.ToolTypeEnum

import app.ble.HexUtils

class ToolInfo
{
    // Byte offsets into the response data: 1 is the base version, 2 the status, 3 and 4 the
    // version and revision, 5 the active partition, 7 the model series and 8 onward the serial.
    private val firmwareBaseVersionAddress = 0x01;
    private val ADDR_VciModelSeries = 0x07;
    private val ADDR_SerialNumberStart = ADDR_VciModelSeries + 0x01;
    // subList treats this end as exclusive, so the serial is the four bytes at offsets 8 to 11.
    private val ADDR_SerialNumberEnd = ADDR_SerialNumberStart + 0x04;
    private val firmwareStatusAddress = 0x02;
    private val ADDR_FirmwareVersion = 0x03;
    private val ADDR_FirmwareRevision = 0x04;
    private val activePartitionAddress = 0x05;

    private var _response: CommandResponse;

    val firmwareStatus get():FirmwareStatusType
    {
        var  result = FirmwareStatusType.Unknown;
        if (_response.isSuccess)
        {
            // The status byte is compared as an unsigned value, and any value not listed, such as
            // 0x03, maps to Unknown.
            when (HexUtils.toUnsigned(_response.data[firmwareStatusAddress]))
            {
                0x00 -> result = FirmwareStatusType.OK;
                0x01 -> result = FirmwareStatusType.ReadyToFlash;
                0x02 -> result = FirmwareStatusType.Invalid;
                0x55 -> result = FirmwareStatusType.ProgrammingOpenPartition1;
                0xAA -> result = FirmwareStatusType.ProgrammingOpenPartition2;
                else -> result  = FirmwareStatusType.Unknown
            }
        }
        return result;
    }

    val firmwareVersionFormatted get():String
    {
        var  result = "";
        // A version is produced only for OK status; every other status returns an empty string.
        if (firmwareStatus == FirmwareStatusType.OK)
        {
            if (toolType == ToolTypeEnum.NC1701) {
                // For example, bytes 3 and 4 holding 2 and 5 give "2.5".
                val fw = listOf(_response.data[ADDR_FirmwareVersion], _response.data[ADDR_FirmwareRevision]);
                result = HexUtils.toUnsigned(fw[0]).toString();
                result += ".";
                result += String.format(HexUtils.toUnsigned(fw[1]).toString(), "%d2");
            }
        }
        return result
    }

    val serialNumber get():String
    {
        if (_response.isSuccess)
        {
                when (toolType)
                {
                    ToolTypeEnum.NC1701 -> {
                        if (_response.data.size >= ADDR_VciModelSeries + 4)
                        {
                            // the model series byte picks the serial encoding: 'A' is ASCII, anything else hex
                            val vciID = HexUtils.toUnsigned(_response.data[ADDR_VciModelSeries]).toChar();
                            val serialBytes = _response.data.subList(ADDR_SerialNumberStart, ADDR_SerialNumberEnd);
                            // The model character is placed in front of the serial bytes, which
                            // are rendered as ASCII text when the model is 'A' and as hex
                            // otherwise.
                            var result = if (vciID == 'A')
                                vciID.toString() + HexUtils.toAscii(HexUtils.toByteArray(serialBytes), """""")
                            else vciID.toString() + HexUtils.toHex(HexUtils.toByteArray(serialBytes), """""")
                            return result;
                        }
                    }
                }
            // Reached when the data is too short for the serial, so the caller gets "Missing"
            // rather than an exception.
            return "Missing";
        }
        return "Missing";
    }


    val toolName get():String {
        if (_response.isSuccess) {
            // For example, a serial of "A1234" gives "NC1701 # A1234". On a failed response, the
            // response message is returned in place of a name.
            return when (toolType) {
                ToolTypeEnum.NC1701 -> {
                    val serno = serialNumber;
                    "NC1701 # $serno"
                }
            }
        } else return _response.message;
    }

    val toolType get():ToolTypeEnum
    {
        val to = HexUtils.toUnsigned(_response.data[firmwareBaseVersionAddress]);
        return ToolTypeEnum.NC1701;
    }

    val activePartition get():Int
    {
        // The raw partition byte at offset 5, read as an unsigned number.
        return HexUtils.toUnsigned(activePartitionBit);
    }

    val activePartitionBit get():Byte {
        return _response.data[activePartitionAddress];
    }

    val commandResponse get():CommandResponse
    {
        return _response;
    }

    // Only stores the response; all decoding happens later, when a property is read.
    constructor(data: CommandResponse)
    {
        _response = data;
    }
}
