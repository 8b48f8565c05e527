package app.remote

import android.util.Base64
import com.galradex.nebualasdk.Data.ConfigFileData
import com.galradex.nebualasdk.Data.Values.ConfigFileDetails
import org.json.JSONObject

/**
 * The Configuration file retriever class; making specific Configuration File API calls
 */
internal class ConfigFileRetriever : BaseApiRetriever("nebsdkConfigRetriever") {

    /**
     * Get the Configuration File, given the authorized token and generated encryption key
     *
     * @param accessToken The bearer token for the Authorization header
     * @param token The token sent in the request body
     * @param generatedAPIKey The generated encryption key
     * @param deviceIdentifier The IMEI of the mobile device
     * @return The Configuration data and details
     */
    fun getConfigFile(accessToken: String, token: String, generatedAPIKey: List<Byte>, deviceIdentifier: String, hardwareValue: Boolean): ConfigFileDetails {
        val key = encodeKey(generatedAPIKey)

        val request = JSONObject()
        request.put("Token", token)
        request.put("Key", key)

        val requestJSON = request.toString()
        val msgIn = requestJSON.toByteArray(charset = Charsets.UTF_8)
        
        // Without readErrorBody only a 400 body is read, so other failures carry only the status
        // and message.
        val response = postToAPI("v1/Angel/Diagnostics/GetConfigFile", msgIn, accessToken)
        
        val result : ConfigFileDetails
        if (response.responseCode == 200) {
            // A 200 body missing "data", "message" or "status" throws a JSONException here,
            // outside the retriever's catch.
            val responseJSON = JSONObject(response.response)
            val data = responseJSON.getString("data")
            val message = responseJSON.getString("message")
            val status = responseJSON.getInt("status")

            var configFile = ConfigFileData(listOf())
            // Data of 11 characters or fewer is treated as no file and gives an empty config, so
            // Base64 decoding is skipped for it.
            if (data.length > 11) {
                configFile = ConfigFileData(
                    Base64.decode(data, Base64.DEFAULT).toList()
                )
            }

            result = ConfigFileDetails(status, message, configFile, response.errorCode)
        } else {
            // On failure the HTTP status stands in for the API status, and the message names both
            // the code and the reason text.
            result = ConfigFileDetails(response.responseCode, "Error retrieving ConfigFile: ${response.responseCode}, ${response.responseMessage}", ConfigFileData(listOf()), response.errorCode)
        }

        return result
    }

    /**
     * Verify the communication
     *
     * @param accessToken The bearer token for the Authorization header
     * @param token The token sent in the request body
     * @param deviceIdentifier The IMEI of the mobile device
     * @param generatedAPIKey The generated encryption key
     * @param data The command / data used in the communication
     */
    fun verify(accessToken: String, token: String, deviceIdentifier: String, generatedAPIKey: List<Byte>, data: List<Byte>) {
        val key = encodeKey(generatedAPIKey)
        // DEFAULT inserts line breaks in long output, unlike the NO_WRAP used for the key;
        // JSONObject escapes them in the request.
        val rawData = Base64.encodeToString(data.toByteArray(), Base64.DEFAULT)

        val request = JSONObject()
        request.put("Token", token)
        request.put("Key", key)
        request.put("Data", rawData)
        request.put("IMEI", deviceIdentifier)

        val requestJSON = request.toString()
        val msgIn = requestJSON.toByteArray(charset = Charsets.UTF_8)

        // The result is discarded, so a failed verification is only visible in the log.
        postToAPI("v1/Angel/Diagnostics/Verify", msgIn, accessToken)
    }
}
