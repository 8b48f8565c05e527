/*
 * Exchanges diagnostic data with the cloud: it downloads scripts, sends reply bytes back for
 * processing and fetches DTC results. Binary data goes out as Base64 inside a JSON body, and
 * downloaded scripts arrive as Base64, which downloadScript decodes into a byte list.
 * downloadScript is the one multi-step flow: it requests a script through buildScriptRequest, and
 * on status -4 it calls resetScriptExecution, which posts a reset, repeats the same request and
 * feeds its values back into the same decision logic. The other public methods each make a single
 * POST and map HTTP 200 to success.
 */
package app.remote

import android.util.Base64
import android.util.Log
import app.ble.Logger
import com.galradex.nebualasdk.Data.DTCResults
import com.galradex.nebualasdk.Data.OBDDTCResults
import com.galradex.nebualasdk.Data.ProcessScriptResponse
import com.galradex.nebualasdk.Data.ScriptDownloadResult
import org.json.JSONObject

@Suppress("SpellCheckingInspection")
class ScriptRetriever : BaseApiRetriever("nebdkScriptRetriever") {

    /**
     * The Token field carries the value passed as generatedAuthenticationKey, which callers fill
     * with their token, while Key holds the encoded tag.
     */
    private fun buildScriptRequest(accessToken: String, generatedAuthenticationKey: String, encryptedTag:String, scriptType: Int,deviceIdentifier:String): POSTResult{
        //Try to download script
        val jsonObj = JSONObject()
        jsonObj.put("Token", generatedAuthenticationKey)
        jsonObj.put("Key", encryptedTag)
        jsonObj.put("ScriptType", scriptType)
        jsonObj.put("IMEI", deviceIdentifier)
        val finalJsonPayload = jsonObj.toString()
        return postToAPI(
            "v1/Angel/Diagnostics/GetScript",
            finalJsonPayload.toByteArray(),
            accessToken
        )
    }
    /**
     * Returns message, script and status in that order. Status stays 0 and script stays empty when
     * either the reset or the re-request does not return HTTP 200, and the message says which call
     * failed.
     */
    private fun resetScriptExecution(accessToken: String, generatedAuthenticationKey: String, encryptedTag: String, deviceIdentifier: String, scriptType: Int): Triple<String, String,Int>{
        var script = ""
        var status = 0
        var message: String
        val jsonObj = JSONObject()
        jsonObj.put("Key", encryptedTag)
        jsonObj.put("Token", generatedAuthenticationKey)
        val reset = postToAPI(
            "v1/Angel/Diagnostics/ResetExecution",
            jsonObj.toString().toByteArray(),
            accessToken)
        if(reset.responseCode == 200 ){
            //re-request script
            val connectionResult = buildScriptRequest(accessToken, generatedAuthenticationKey,encryptedTag,scriptType,deviceIdentifier)
            if(connectionResult.responseCode == 200) {
                // A 200 reply must be JSON with Status, Message and Script fields; otherwise the
                // lookups or parseInt throw to the caller.
                val retreivedScriptResults = JSONObject(connectionResult.response)
                status = Integer.parseInt(retreivedScriptResults["Status"].toString())
                message = retreivedScriptResults["Message"].toString()
                script = retreivedScriptResults["Script"].toString()
            }else{
                message=  "Error downloading Script from cloud. " + connectionResult.responseCode + " " + connectionResult.responseMessage
            }
        }else{
            message = "Error resetting previous Script execution. " + reset.responseCode + " " + reset.responseMessage + " " + reset.errorCode
        }
        return Triple(message,script,status)
    }
    /**
     * Posts the raw reply bytes as Base64 together with the two identifiers, both sent as strings,
     * and returns the response body unparsed on HTTP 200.
     */
    fun processObdDtc(accessToken: String,token:String,preHCActivityID:Int,data:Array<Byte>,totalActivityID:Int): OBDDTCResults {
        val retValue: OBDDTCResults
        // Convert 1701 reply to base64
        val base64: String = Base64.encodeToString(data.toByteArray(), Base64.DEFAULT)
        val jsonObj = JSONObject()
        jsonObj.put("Token", token)
        jsonObj.put("HealthCheckId", preHCActivityID.toString())
        jsonObj.put("NC1701Reply", base64)
        jsonObj.put("DTCStatus", totalActivityID.toString())
        val finalJsonPayload = jsonObj.toString()
        val connectionResult = postToAPI(
            "v1/Angel/Diagnostics/ProcessOBDDTC",
            finalJsonPayload.toByteArray(),
            accessToken
        )
        retValue = if (connectionResult.responseCode == 200) {
            OBDDTCResults(true, "", connectionResult.response)
        } else {
            OBDDTCResults(
                false,
                "Failed to retrieve OBDDTC results. HTTP Code " + connectionResult.responseCode + " Message " + connectionResult.responseMessage,
                ""
            )
        }
        return retValue
    }

    /**
     * Submits reply data and may receive the next script. The HealthCheckId field is left out
     * entirely when processedScriptId is null.
     */
    fun processScript(accessToken: String,token:String,processedScriptId:Int?,vin:String,data:List<Byte>): ProcessScriptResponse {
        val base64: String = Base64.encodeToString(data.toByteArray(), Base64.DEFAULT)
        val jsonObj = JSONObject()
        jsonObj.put("Token", token)
        if(processedScriptId != null) {
            jsonObj.put("HealthCheckId", processedScriptId)
        }
        jsonObj.put("VIN", vin)
        jsonObj.put("ReplyData", base64)
        val finalJsonPayload = jsonObj.toString()
        val connectionResult = postToAPI(
            "v1/Angel/Diagnostics/ProcessScript",
            finalJsonPayload.toByteArray(),
            accessToken
        )
        return if (connectionResult.responseCode == 200) {
            val returnData = JSONObject(connectionResult.response)
            val status = Integer.parseInt(returnData["Status"].toString())
            val message = returnData["Message"].toString()
            val base64Script = returnData["Script"].toString()
            // Only statuses 1 and 2 count as success and keep the returned script, still Base64
            // encoded. Any other status, say -3, returns failure with the server message and an
            // empty script.
            if (status == 1 ||
                status == 2 ) {
                ProcessScriptResponse(true,message,status,base64Script,0)
            } else {
                ProcessScriptResponse(false, message,status,"",0)
            }

        } else {
            // On a non-200 reply the status is 0 and the connection's error code is passed
            // through.
            val message = "Failed to process script, API call failed. HTTP Code " + connectionResult.responseCode + " - " + connectionResult.responseMessage
            Logger.LoggerInstance.error("ProcessScriptResults", message)
            ProcessScriptResponse(false, message,0,"",connectionResult.errorCode)
        }
    }

    /**
     * Only the VIN and token are sent; on HTTP 200 the body is returned unparsed with error code
     * 0.
     */
    fun getLatestDtcResults(accessToken: String, token: String, healthCheckId: Int, apiKey: String, vin: String, deviceIdentifier: String): DTCResults {

        val jsonObj = JSONObject()
        jsonObj.put("VIN", vin)
        jsonObj.put("Token", token)
        val finalJsonPayload = jsonObj.toString()
        val connectionResult = postToAPI(
            "v1/Angel/Diagnostics/GetLatestDTCResults",
            finalJsonPayload.toByteArray(),
            accessToken,
        )

        return if (connectionResult.responseCode == 200) {
            DTCResults(
                true,
                "",
                0,
                connectionResult.response,
            )
        } else {
            DTCResults(
                false,
                "Failed to retrieve DTC results. HTTP Code " + connectionResult.responseCode + " Message " + connectionResult.responseMessage,
                connectionResult.errorCode,
                ""
            )
        }
    }

    /**
     * The encoded key is computed once and reused for the first request and any reset, so both
     * calls send the same Key.
     */
    fun downloadScript(accessToken: String, token: String,generatedAuthenticationKey: List<Byte>,scriptType: Int,deviceIdentifier:String): ScriptDownloadResult {
        var resultToReturn: ScriptDownloadResult
        val encryptedTag = encodeKey(generatedAuthenticationKey)
        val connectionResult = buildScriptRequest(accessToken, token,encryptedTag,scriptType,deviceIdentifier)
        if (connectionResult.responseCode == 200) {
            val retrievedScriptResults = JSONObject(connectionResult.response)
            var status = Integer.parseInt(retrievedScriptResults["Status"].toString())
            var message = retrievedScriptResults["Message"].toString()
            var base64Script = retrievedScriptResults["Script"].toString()
            // Status -4 triggers one reset and re-request, and the retry's values replace the
            // first reply's. If the reset fails, status becomes 0 and the script empty, so the
            // flow ends in ScriptDownloadError.
            if(status == -4){
                val (msg,b64,stat) =  resetScriptExecution(accessToken,token,encryptedTag,deviceIdentifier,scriptType)
                message = msg
                base64Script  = b64
                status = stat
            }

            // Status -3 takes precedence over any script content and returns success with an empty
            // script and ScriptNotRequired as the debug text.
            resultToReturn =  if(status == -3){
                Log.d(tag,  "Script download result: $message: $status")
                ScriptDownloadResult(
                    true,
                    listOf(),
                    "ScriptNotRequired",
                    0,
                )
            }
            else{

                // A script string longer than five characters counts as present and is decoded to
                // bytes. A shorter one, including the empty script after a failed reset, is
                // treated as missing.
                if (base64Script.length > 5) {
                    val scriptDebugInfo = ""
                    val decodedScriptBytes: ByteArray = Base64.decode(base64Script, Base64.DEFAULT)
                    val decodedScript = decodedScriptBytes.toList()
                    ScriptDownloadResult(
                        true,
                        decodedScript,
                        scriptDebugInfo,
                        0,
                    )
                } else {
                    // Status is still -4 here only when the re-request after a successful reset
                    // answered -4 again with no script, so the previous execution is reported as
                    // still in progress.
                    if (status == -4) {
                        ScriptDownloadResult(
                            false,
                            listOf(),
                            "PreviousScriptInProgress",
                            0,
                        )
                    } else {
                        ScriptDownloadResult(
                            false,
                            listOf(),
                            "ScriptDownloadError",
                            0,
                        )
                    }
                }
            }

        } else {
            // A non-200 first request reports ScriptDownloadError, and this is the only path that
            // passes through the connection's error code.
            resultToReturn = ScriptDownloadResult(
                false,
                listOf(),
                "ScriptDownloadError",
                connectionResult.errorCode)
        }
        return resultToReturn

    }
}
