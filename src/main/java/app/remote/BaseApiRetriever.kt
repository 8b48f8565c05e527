/*
 * Sends authenticated HTTP POST requests for subclasses and turns each outcome into a result
 * record. It builds the URL from an endpoint passed through ServerHost.resolve plus a trimmed
 * path, writes the body with a bearer header and 90-second timeouts, then branches on the status.
 * downloadToAPI keeps a 200 body as raw bytes in DownloadResult. postToAPI keeps it as text in
 * POSTResult and logs the request body with the Token and Key values masked. Both read the error
 * stream only for 400 or when readErrorBody is set, and map any exception inside the try to code
 * 1000. encodeKey prepares a key for a request body.
 */
package app.remote

import android.util.Base64
import app.ble.Logger
import com.octo.mbcd.consumer.api.ServerHost
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * The base for all API Retrievers. Provides the common HTTP Post methods
 */
abstract class BaseApiRetriever(protected val tag: String) {

    /**
     * Generate a Base64 representation of the Encryption Key
     *
     * @param generatedAPIKey The Encryption Key
     * @return The Base64 encoded representation of the Encryption Key, without the lead byte
     */
    protected fun encodeKey(generatedAPIKey: List<Byte>) : String {
        // subList(1, count) drops the lead byte, so a 17-byte key encodes 16 bytes and a 1-byte
        // key gives an empty string. An empty list throws because index 1 is past its end. NO_WRAP
        // keeps line breaks out of the value placed in the JSON body.
        return Base64.encodeToString(generatedAPIKey.subList(1, generatedAPIKey.count()).toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Carry out an HTTP Post request
     *
     */
    protected fun downloadToAPI(apiURL : String,
        serialisedContent: ByteArray,
        accessToken: String,
        useSecondaryHost: Boolean = false,
        contentType: String? = "application/json; utf-8",
        readErrorBody: Boolean = false) : DownloadResult {

        val SecondaryApiRouterEndpoint = "https://api.secondary-host.example"
        val DefaultApiRouterEndpoint = "https://api.default-router.example:56841/gateway/api-router"

        // useSecondaryHost only chooses which endpoint string is resolved; the path and headers
        // are built the same way for both.
        val BaseUrl = ServerHost.resolve(if (useSecondaryHost) SecondaryApiRouterEndpoint else DefaultApiRouterEndpoint)

        var errorCode = 0
        // Trimming slashes from both ends of the path guarantees exactly one separator, e.g.
        // "/v1/Angel/X/" becomes "$BaseUrl/v1/Angel/X".
        val url = "$BaseUrl/${apiURL.trim('/')}"
        Logger.log(tag, "Making request to $url")

        // This line and the URL constructor run before the try, so an exception thrown here
        // reaches the caller instead of becoming a 1000 result.
        val connection : HttpURLConnection = URL(url).openConnection() as HttpURLConnection
        contentType?.let { connection.setRequestProperty("Content-Type", it) }
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Authorization","Bearer $accessToken")
        // Both timeouts are in milliseconds, so 90 * 1000 is 90 seconds.
        connection.readTimeout = 90 * 1000
        connection.connectTimeout = 90 * 1000
        connection.requestMethod = "POST"
        connection.doInput = true
        connection.doOutput = true
        Logger.log(tag, "HTTP Connection Opened")
        try {
            // Taking the output stream starts the request, so every header and the method must
            // already be set above.
            val os = connection.outputStream
            os.write(serialisedContent, 0, serialisedContent.size)
            os.flush()
            os.close()

            Logger.log(tag, "Request POST-ed")
            val responseCode = connection.responseCode
            val responseMessage = connection.responseMessage
            var rsp = listOf<Byte>()

            Logger.log(tag, "POST ResponseJSON Code: $responseCode")

            // Starts as true and is cleared only for 200 and for the final else. For example, a
            // 500 with readErrorBody false returns isErrorResponse false, an empty body and
            // errorCode 0.
            var isErrorResponse = true
            if (responseCode == 200) {
                Logger.log(tag, "Reading POST response")
                val inputStream = connection.inputStream
                rsp = inputStream.readBytes().toList()

                Logger.log(tag, "POST ResponseJSON Data: Size ${rsp.size}")
                isErrorResponse = false
            } else if (readErrorBody || responseCode == 400) {
                Logger.log(tag, "Reading Error response")

                val stringBuilder = StringBuilder()
                // readLine strips line terminators, so the lines are joined with no separator
                // between them.
                val bufferedReader = BufferedReader(InputStreamReader(BufferedInputStream(connection.errorStream)))
                var line = bufferedReader.readLine()
                while (line != null) {
                    stringBuilder.append(line)
                    line = bufferedReader.readLine()
                }
                Logger.log(tag, "Error ResponseJSON Data: Size ${stringBuilder.length} - $stringBuilder")

                val output = stringBuilder.toString()
                // ErrorCode is parsed only for 400, even when readErrorBody pulls in the body of
                // another status.
                if (!output.isBlank() && responseCode == 400) {
                    val outputClean = output.trim().replace("\n", "").replace("\r", "")

                    try {
                        val response = JSONObject(outputClean)
                        if (response.has("ErrorCode")) {
                            // getInt also accepts a numeric string; a value that is not a number
                            // throws and ends in the catch below.
                            errorCode = response.getInt("ErrorCode")
                        }
                    } catch (exception: JSONException) {
                        exception.printStackTrace()
                        // -1 marks a 400 body that could not be parsed, 0 means no ErrorCode
                        // field, and -2 below marks an exception.
                        errorCode = -1
                    }
                }
            } else {
                isErrorResponse = false
            }

            return DownloadResult(
                responseCode,
                responseMessage,
                rsp,
                isErrorResponse,
                errorCode
            )
        } catch(ex: Exception) {
            // 1000 is outside the HTTP status range, so callers can tell a local failure from a
            // server reply.
            return DownloadResult(1000, ex.message ?: "", listOf(), true, -2)
        } finally {
            // Runs after the return value has been built, so the result never depends on the open
            // connection.
            connection.disconnect()
        }
    }

    /**
     * Carry out an HTTP Post request
     *
     */
    protected fun postToAPI(apiURL : String,
                     serialisedContent: ByteArray,
                     accessToken: String,
                     useSecondaryHost: Boolean = false,
                     contentType: String? = "application/json; utf-8",
                     readErrorBody: Boolean = false) : POSTResult {

        val SecondaryApiRouterEndpoint = "https://api.secondary-host.example"
        val DefaultApiRouterEndpoint = "https://api.default-router.example:56841/gateway/api-router"

        val BaseUrl = ServerHost.resolve(if (useSecondaryHost) SecondaryApiRouterEndpoint else DefaultApiRouterEndpoint)

        var errorCode = 0
        val url = "$BaseUrl/${apiURL.trim('/')}"

        // Mask the token and the key before the request body is logged
        val sdkStr = String(serialisedContent, charset = Charsets.UTF_8)
        // The non-greedy group stops at the first closing quote, e.g. {"Token":"abc","Key":"xyz"}
        // is logged as {"Token":"*****","Key":"*****"}. It matches only the spacing-free form that
        // JSONObject.toString produces.
        val removedSensitive = """\"Token\":\"(.*?)\"""".toRegex().replace(sdkStr, "\"Token\":\"*****\"")
            .replace("""\"Key\":\"(.*?)\"""".toRegex(), "\"Key\":\"*****\"")

        Logger.log(tag, "Making request to $url, with $removedSensitive")

        val connection : HttpURLConnection = URL(url).openConnection() as HttpURLConnection
        contentType?.let { connection.setRequestProperty("Content-Type", it) }
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Authorization","Bearer $accessToken")
        connection.readTimeout = 90 * 1000
        connection.connectTimeout = 90 * 1000
        connection.requestMethod = "POST"
        connection.doInput = true
        connection.doOutput = true
        Logger.log(tag, "HTTP Connection Opened")
        try {
            val os = connection.outputStream
            os.write(serialisedContent, 0, serialisedContent.size)
            os.flush()
            os.close()

            Logger.log(tag, "Request POST-ed")
            val responseCode = connection.responseCode
            val responseMessage = connection.responseMessage
            var rsp = ""

            Logger.log(tag, "POST ResponseJSON Code: $responseCode")

            var isErrorResponse = true
            if (responseCode == 200) {
                Logger.log(tag, "Reading POST response")

                val stringBuilder = StringBuilder()
                // A 200 body is read as text, unlike downloadToAPI, and its lines are joined with
                // no separator.
                val bufferedReader = BufferedReader(InputStreamReader(BufferedInputStream(connection.inputStream)))
                var line = bufferedReader.readLine()
                while (line != null) {
                    stringBuilder.append(line)
                    line = bufferedReader.readLine()
                }
                Logger.log(tag, "POST ResponseJSON Data: Size ${stringBuilder.length} - $stringBuilder")
                rsp = stringBuilder.toString()
                isErrorResponse = false
            } else if (readErrorBody || responseCode == 400) {
                Logger.log(tag, "Reading Error response")

                val stringBuilder = StringBuilder()
                val bufferedReader = BufferedReader(InputStreamReader(BufferedInputStream(connection.errorStream)))
                var line = bufferedReader.readLine()
                while (line != null) {
                    stringBuilder.append(line)
                    line = bufferedReader.readLine()
                }
                Logger.log(tag, "Error ResponseJSON Data: Size ${stringBuilder.length} - $stringBuilder")
                // The error body is kept in response so callers can show it as their error
                // message.
                rsp = stringBuilder.toString()

                if (!rsp.isBlank() && responseCode == 400) {
                    val outputClean = rsp.trim().replace("\n", "").replace("\r", "")

                    try {
                        val response = JSONObject(outputClean)
                        if (response.has("ErrorCode")) {
                            errorCode = response.getInt("ErrorCode")
                        }
                    } catch (exception: JSONException) {
                        exception.printStackTrace()
                        errorCode = -1
                    }
                }
            } else {
                // Statuses other than 200 and 400 without readErrorBody return an empty body and
                // are not flagged as errors.
                rsp = ""
                isErrorResponse = false
            }

            return POSTResult(responseCode, responseMessage, rsp, isErrorResponse, errorCode)
        } catch(ex: Exception) {
            return POSTResult(1000, ex.message ?: "", "", true, -2)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * responseCode is the HTTP status or 1000. errorCode is 0, the server's ErrorCode, -1 or -2,
     * as set in postToAPI.
     */
    protected data class POSTResult(val responseCode : Int,
                                  val responseMessage : String,
                                  val response : String,
                                  val isErrorResponse : Boolean,
                                  val errorCode : Int) {
    }

    /**
     * Same layout as POSTResult, but response holds the raw bytes of a 200 body and is empty
     * otherwise.
     */
    protected data class DownloadResult(val responseCode : Int,
                                    val responseMessage : String,
                                    val response : List<Byte>,
                                    val isErrorResponse : Boolean,
                                    val errorCode : Int) {
    }
}
