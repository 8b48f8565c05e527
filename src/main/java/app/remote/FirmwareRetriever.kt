/*
 * Talks to three firmware endpoints for a caller that already holds an access token and a token:
 * one returns an unlock code string, one the latest version details and one the firmware image
 * bytes. Each method builds a small JSON body, sends it through postToAPI or downloadToAPI and
 * folds the HTTP outcome into a result object. Any exception raised along the way, including one
 * from parsing a reply as JSON, is caught and reported with code 1000 and the exception text. The
 * two methods that take an authentication key pass it through encodeKey before it goes into the
 * body.
 */
package app.remote

import app.ble.Logger
import com.galradex.nebualasdk.Data.APIResults.LatestFirmwareResponse
import com.galradex.nebualasdk.Data.APIResults.ResponseWrapper
import com.galradex.nebualasdk.Data.DownloadFirmwareResponse
import org.json.JSONObject

@Suppress("SENSELESS_COMPARISON", "SpellCheckingInspection")
class FirmwareRetriever : BaseApiRetriever("nebulaFirmwareRetriever") {


    /**
     * Returns the unlock code read from the reply's data field, or null data with the error body
     * when the server reports an error.
     */
    fun generateUnlockCode(
        accessToken: String,
        token: String,
        authenticationKey: List<Byte>
    ): ResponseWrapper<String> {

        Logger.LoggerInstance.debug(tag, "GenerateUnlockCode called")

        val encryptedKey = encodeKey(authenticationKey)

        val payload = "{\"Token\":\"$token\",\"Key\":\"$encryptedKey\"}"

        // The payload carries the token and key, so only its size is logged
        Logger.LoggerInstance.debug(tag, "GenerateUnlockCode Data: ${payload.length} chars")

        val bytes = payload.toByteArray(Charsets.UTF_8)
        val returnData: String?
        var errorData = ""

        try {
            val result = postToAPI(
                "v1/Angel/Firmware/GenerateUnlockCode",
                bytes,
                accessToken,
                false,
                null,
                true,
            )

            // On an error response the body becomes the error text and no data is returned, while
            // the status code and message still reach the wrapper.
            if (result.isErrorResponse) {
                errorData = result.response
                returnData = null
            } else {
                // A blank success body yields an empty string; otherwise the body must be JSON
                // with a string field named data, else getString throws and the catch returns code
                // 1000.
                returnData = if (result.response.isBlank()) {
                    ""
                } else {
                    val jsonObject = JSONObject(result.response)
                    jsonObject.getString("data")
                }
            }

            Logger.LoggerInstance.debug(tag, "GenerateUnlockCode complete")

            return ResponseWrapper(result.responseCode, result.responseMessage, errorData, returnData)
        } catch (e: Exception) {
            e.printStackTrace()
            return ResponseWrapper(1000, "", e.toString(), null)
        }
    }

    /**
     * Fetches the latest firmware version. A blank success body yields a default
     * LatestFirmwareResponse instead of a parsed one, and an error body leaves the data null.
     */
    fun getLatestVersion(
        accessToken: String,
        token: String,
    ): ResponseWrapper<LatestFirmwareResponse> {

        Logger.LoggerInstance.debug(tag, "LatestVersion called")

        val payload = "{\"Token\":\"$token\"}"

        val bytes = payload.toByteArray(Charsets.UTF_8)

        val jsonResponse: LatestFirmwareResponse?
        var errorData = ""

        try {
            val result = postToAPI(
                "v1/Angel/Firmware/LatestVersion",
                bytes,
                accessToken,
                false,
                null,
                true
            )

            if (result.isErrorResponse) {
                errorData = result.response
                jsonResponse = null
            } else {
                jsonResponse = if (result.response.isBlank()) {
                    LatestFirmwareResponse()
                } else {
                    LatestFirmwareResponse(JSONObject(result.response))
                }
            }

            Logger.LoggerInstance.debug(tag, "ListVersions complete")

            return ResponseWrapper(result.responseCode, result.responseMessage, errorData, jsonResponse)
        } catch (e: Exception) {
            e.printStackTrace()
            return ResponseWrapper(1000, "", e.toString(), null)
        }
    }

    /**
     * Downloads the firmware image as raw bytes and returns a DownloadFirmwareResponse on every
     * path, never null.
     */
    fun startFirmwareDownload(
        accessToken: String,
        token: String,
        authenticationKey: List<Byte>
    ): DownloadFirmwareResponse {
        Logger.LoggerInstance.debug(tag, "StartFirmwareDownload called")

        val encryptedKey = encodeKey(authenticationKey)

        val payload = "{\"Token\":\"$token\",\"Key\":\"$encryptedKey\"}"

        // The payload carries the token and key, so only its size is logged
        Logger.LoggerInstance.debug(tag, "StartFirmwareDownload Data: ${payload.length} chars")

        val bytes = payload.toByteArray(Charsets.UTF_8)
        var returnData: DownloadFirmwareResponse? = null
        var errorResponse = ""
        var decodedBytes = listOf<Byte>()

        try {
            val result = downloadToAPI(
                "v1/Angel/Firmware/DownloadFirmware",
                bytes,
                accessToken,
                false,
                null,
                true,
            )
            Logger.LoggerInstance.debug(tag, "StartFirmwareDownload - Server response ${result.responseCode} ${result.responseMessage}")
            Logger.LoggerInstance.debug(tag, "StartFirmwareDownload - Server data size ${result.response.size}")

            // An error response leaves returnData null so the check below builds the result from
            // errorResponse. An empty success body gives an empty byte list and an empty message.
            if (result.isErrorResponse) {
                errorResponse = "HTTP code: ${result.responseCode}, Message: ${result.responseMessage}, Response: ${result.response}"
            }  else {
                if (result.response.isEmpty()) {
                    returnData = DownloadFirmwareResponse(result.responseCode, "", decodedBytes)
                } else {
                    decodedBytes = result.response
                    Logger.LoggerInstance.debug(tag, "StartFirmwareDownload - Decoded data size ${decodedBytes.size}")

                    returnData = DownloadFirmwareResponse(
                        result.responseCode,
                        result.responseMessage,
                        decodedBytes
                    )
                }
            }
            Logger.LoggerInstance.info(tag, "StartFirmwareDownload - Firmware download result HTTP Code ${result.responseCode}")

            // Reached with null only from the error branch; for example, a 404 produces code 404,
            // the composed error text and an empty byte list.
            if (returnData == null)
                returnData = DownloadFirmwareResponse(result.responseCode, errorResponse, decodedBytes)

        } catch (e: Exception) {
            e.printStackTrace()
            // decodedBytes is declared outside the try, so a failure after it is filled still
            // returns the bytes already received.
            returnData = DownloadFirmwareResponse(1000, e.toString(), decodedBytes)
        }

        return returnData
    }
}
