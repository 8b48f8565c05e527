/*
 * Sends one message with log type 0 to the diagnostics log endpoint and returns true only when the
 * server answers HTTP 200, false for any other code.
 */
package app.remote

import org.json.JSONObject

class LogSender : BaseApiRetriever("nebsdkLogSender") {
    fun sendLogMessage(
        accessToken: String,
        token: String,
        message: String
    ): Boolean {

        val jsonObj = JSONObject()
        jsonObj.put("Token", token)
        jsonObj.put("LogType", 0)
        jsonObj.put("Message", message)

        val finalJsonPayload = jsonObj.toString()
        val connectionResult = postToAPI(
            "v1/Angel/Diagnostics/SendMessageToLog",
            finalJsonPayload.toByteArray(),
            accessToken
        )

        return connectionResult.responseCode == 200
    }
}
