/*
 * Reads diagnostic trouble codes from a device and turns the device's raw reply into a result
 * object. Each public reader asks the DeviceManager for one kind of code list. Each reader then
 * passes the reply to one shared processing step. That step checks for success, checks the leading
 * response code, and decodes the count-prefixed two-byte codes into strings. Failures and empty
 * lists come back as result objects, and every step is logged under one tag.
 */
package app.obd

import app.ble.HexUtils
import app.ble.Logger
import com.galradex.nebualasdk.Data.CommandResponse
import com.galradex.nebualasdk.Data.DTC
import com.galradex.nebualasdk.Data.SDKResults.OBD2ReadDTCsResult
import com.galradex.nebualasdk.Data.Values.DevicesResponseCodeConstants

class Obd2DtcReader {

    /**
     * Tag shared by every log line this class writes.
     */
    private val logTag = "nebsdkOBD2Operations"

    /**
     * Decodes up to count codes from data, starting at startIndex, at two bytes per code with the
     * high byte first. The loop stops at whichever is smaller: count, or the number of whole byte
     * pairs left. A short reply therefore yields fewer codes instead of an index error. For
     * example, count 3 with 5 bytes after startIndex gives available = 2, so two codes are read.
     * Each DTC holds the numeric code and the formatted string followed by " - ?".
     */
    private fun parseDtcs(count: Byte, data: List<Byte>, startIndex: Int): List<DTC> {
        var dtcsReturn = mutableListOf<DTC>()

        // Only read the DTCs whose two bytes are present in the response
        val available = maxOf(0, (data.size - startIndex) / 2)
        for (i in 0 until minOf(count.toInt(), available))
        {
            // i shl 1 doubles the index to give the pair's offset. For the bytes 0x01 and 0x23 the
            // code becomes 0x01 * 256 + 0x23 = 291. Masking with 0xFF stops a byte such as 0x9A
            // from being read as negative.
            var iOffset = (i shl 1)
            // Each DTC is two bytes, read as an unsigned 16-bit value
            val code = ((data[(iOffset + startIndex)].toInt() and 0xFF) * 256) + (data[(iOffset + startIndex) + 1].toInt() and 0xFF)

            val codeString = HexUtils.toDtcString(code)

            dtcsReturn.add(DTC(code, "$codeString - ?"))
        }

        return dtcsReturn
    }

    /**
     * Expects a payload made of a success response code in byte 0, a DTC count in byte 1, and then
     * the code pairs. The method yields a success result with codes, an empty success result, or
     * an error result.
     */
    private fun processDtcResponse(response: CommandResponse, functionName: String): OBD2ReadDTCsResult
    {
        var result: OBD2ReadDTCsResult

        if (response.isSuccess) {

            Logger.log(logTag, "$functionName - OBD Data Response from device. ${HexUtils.toHexString(HexUtils.toByteArray(response.data))}")

            // The size check guarantees that bytes 0 and 1 exist before they are read. A one-byte
            // payload or any other leading code is reported as the "No DTCs available" error.
            if (response.data.size > 1 && response.data[0] == DevicesResponseCodeConstants.OBD2Commands_SuccessResponseCode) {
                // A count byte of zero gives a success result whose code and raw-data arrays are
                // both empty.
                if (response.data[1] > 0) {
                    Logger.log(logTag, "DTCs found!!!!")

                    // Decoding starts at index 2, just past the response code and the count byte.
                    var dtcsList = parseDtcs(response.data[1], response.data, 2)

                    val dtcCodeList = mutableListOf<String>()

                    for (dtc in dtcsList)
                    {
                        dtcCodeList.add(dtc.DTCCode)
                    }

                    // The result receives only the code strings, plus the full raw payload
                    // including its two header bytes.
                    result = OBD2ReadDTCsResult(dtcCodeList.toTypedArray(), response.data.toTypedArray())
                } else {
                    Logger.log(logTag, "0 DTCs found")
                    result = OBD2ReadDTCsResult(arrayOf(), arrayOf())
                }
            } else {
                result = OBD2ReadDTCsResult("No DTCs available")
                Logger.log(logTag, result.errorMessage)
            }
        } else {
            // Command-level failure: the device's error code and message are kept in the error
            // text.
            val errorMessage =
                "Error reading OBD2 DTCs. ${response.errorCode} ${response.message}"
            result = OBD2ReadDTCsResult(errorMessage)
            Logger.log(logTag, "$functionName - ${result.errorMessage}")
        }

        return result
    }

    /**
     * Requests the present codes from the device and returns the processed result; functionName
     * only labels the log lines.
     */
    fun readDtcs(device: DeviceManager): OBD2ReadDTCsResult
    {
        val functionName = "ReadDTCs"
        Logger.log(logTag, "$functionName - START")
        Logger.log(logTag, "$functionName - Requesting DTC data from device")

        var response = device.readPresentDtcs()
        Logger.log(logTag, "$functionName - ResponseJSON received from device, processing results")

        val result = processDtcResponse(response, functionName)
        Logger.log(logTag, "$functionName - END")

        return result
    }

    /**
     * Same flow as readDtcs, except the codes come from the device's historic list.
     */
    fun readHistoricDtcs(device: DeviceManager): OBD2ReadDTCsResult
    {
        val functionName = "ReadHistoricDTCs"
        Logger.log(logTag, "$functionName - START")
        Logger.log(logTag, "$functionName - Requesting pending DTC data from device")

        var response = device.readHistoricDtcs()
        Logger.log(logTag, "$functionName - ResponseJSON received from device, processing results")

        val result = processDtcResponse(response, functionName)
        Logger.log(logTag, "$functionName - END")

        return result
    }

    /**
     * Same flow as readDtcs, except the codes come from the device's pending list.
     */
    fun readPendingDtcs(device: DeviceManager): OBD2ReadDTCsResult {

        val functionName = "ReadPendingDTCs"
        Logger.log(logTag, "$functionName - START")
        Logger.log(logTag, "$functionName - Requesting pending DTC data from device")

        var response = device.readPendingDtcs()
        Logger.log(logTag, "$functionName - ResponseJSON received from device, processing results")

        val result = processDtcResponse(response, functionName)
        Logger.log(logTag, "$functionName - END")

        return result
    }
}
