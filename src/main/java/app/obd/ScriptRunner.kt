/*
 * Runs cloud-supplied scripts on a connected device and relays the device's output back to the
 * cloud. Both script flows follow the same order. First the device generates a key, and that key
 * is used to download a script. Then a loop runs the script on the device and posts the output to
 * the cloud, which may answer with a further Base64-encoded script part to run next. The DTC flow
 * can then fetch the latest results from the cloud and map the JSON into result objects. A failure
 * at any stage ends the flow with a named error result, and one ScriptRetriever instance serves
 * all calls.
 */
package app.obd

import android.util.Base64
import android.util.Log
import app.ble.HexUtils
import app.remote.ScriptRetriever
import app.ble.HexUtils as ByteConverter
import com.galradex.nebualasdk.Data.IdentifyScriptResponse
import com.galradex.nebualasdk.Data.OBDDTCResults
import com.galradex.nebualasdk.Data.SDKResults.ScriptDTCResults
import com.galradex.nebualasdk.Data.SDKResults.ScriptDTCResultsCategory
import com.galradex.nebualasdk.Data.SDKResults.ScriptDTCResultsFaultCode
import com.galradex.nebualasdk.Data.SDKResults.ScriptDTCResultsGroup
import com.galradex.nebualasdk.Data.SDKResults.ScriptDTCResultsResponse
import com.galradex.nebualasdk.Data.SDKResults.ScriptDTCsResult
import com.galradex.nebualasdk.Data.Values.BaseError
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date

class ScriptRunner {

    /**
     * Tag for the Android log output of both flows.
     */
    private val logTag = "nebulasdk"

    /**
     * The single retriever used for script downloads, posting device output and fetching results.
     */
    private val cloud = ScriptRetriever()

    /**
     * Type value sent with the download request in the identify-vehicle flow.
     */
    private val identifyScriptType = 3

    /**
     * Type value sent with the download request in the DTC flow.
     */
    private val dtcScriptType = 2

    /**
     * A VIN of fewer than 17 characters is rejected before the device or the cloud is contacted.
     * When every step succeeds and fetchDtcResults is false, the result is a placeholder success.
     * It holds status 1, "OK", the given scriptId, the current time and empty group and category
     * arrays. With fetchDtcResults true, the placeholder is replaced by results parsed from the
     * cloud.
     */
    public fun executeDtcScript(
        accessToken: String,
        token: String,
        device: DeviceManager,
        vin: String,
        deviceIdentifier: String,
        keyId: Int,
        apiKey: String,
        scriptId: Int,
        fetchDtcResults: Boolean = false
    ): ScriptDTCsResult {
        Log.d(logTag, "ExecuteDTCScript - START")

        var result: ScriptDTCsResult

        if (vin != "" && vin.count() >= 17) {
            // Generating authentication key
            Log.d(logTag, "ExecuteDTCScript - Generating authentication key")
            // The device derives the key from keyId, apiKey, the VIN and deviceIdentifier; its
            // data is what the download request carries.
            val internalAuthenticationKeyResult =
                device.generateConfigFileKey(keyId, apiKey, vin, deviceIdentifier)

            if (internalAuthenticationKeyResult.isSuccess) {

                // Downloading script from cloud
                Log.d(logTag, "ExecuteDTCScript - Downloading script from cloud")
                var scriptDownloadResult = cloud.downloadScript(
                    accessToken,
                    token,
                    internalAuthenticationKeyResult.data,
                    dtcScriptType,
                    deviceIdentifier
                )
                if (scriptDownloadResult.success) {
                    Log.d(logTag, "ExecuteDTCScript - Script downloaded, executing script")

                    var script = scriptDownloadResult.script
                    var scriptCompleted = false
                    // Default success result. Any failure inside the loop overwrites it with an
                    // error result, and the later fetch step reads its success flag.
                    result = ScriptDTCsResult(
                        ScriptDTCResultsResponse(
                            1, "OK", ScriptDTCResults(
                                scriptId, Date(), arrayOf<ScriptDTCResultsGroup>(), arrayOf<ScriptDTCResultsCategory>()
                            )
                        )
                    )
                    // Each pass runs the current script on the device and posts the device's data,
                    // scriptId and VIN to the cloud. The loop ends only when the cloud reports no
                    // further part, or when the device or the cloud fails.
                    while (!scriptCompleted) {

                        // Executing the script...
                        var deviceResponse = device.executeScript(script)
                        if (deviceResponse.isSuccess) {
                            Log.d(logTag, "ExecuteDTCScript - Script executed, processing results")
                            var sendResult =
                                cloud.processScript(accessToken, token, scriptId, vin, deviceResponse.data)

                            if (sendResult.success) {
                                // Status 2 with a serialised script means another part has to run
                                if (sendResult.status == 2 && sendResult.serialisedScript.length > 0) {
                                    // The decoded bytes replace script, so the next pass runs the
                                    // new part. Status 2 with an empty serialised script, or any
                                    // other status, ends the loop as a success.
                                    val decodedValue =
                                        Base64.decode(sendResult.serialisedScript, Base64.DEFAULT)
                                    script = ByteConverter.toByteList(decodedValue)
                                    Log.d(
                                        logTag,
                                        "ExecuteDTCScript - Executing another part of the script"
                                    )
                                } else {
                                    scriptCompleted = true
                                }
                            } else {
                                // The cloud rejected the device's output, so the loop ends and the
                                // cloud's error code is kept in the result.
                                scriptCompleted = true
                                var message =
                                    "Error processing script results. ${sendResult.message}"
                                Log.e(
                                    logTag,
                                    "ExecuteDTCScript - $message"
                                )
                                result = ScriptDTCsResult(
                                    "ExecuteDTCScriptResult.ProcessResultsError",
                                    sendResult.errorCode
                                )
                                Log.e(logTag, "ExecuteDTCScript - ${result.errorMessage}")
                            }
                        } else {
                            // The device failed to run the script. The error code is 0 because no
                            // cloud code exists at this point.
                            scriptCompleted = true
                            var message =
                                "Failed to execute script. Device response - ${deviceResponse.data}"
                            result = ScriptDTCsResult(
                                "ExecuteDTCScriptResult.ScriptExecutionError",
                                0
                            )
                            Log.d(logTag, "ExecuteDTCScript - ${result.errorMessage}")

                        }
                    }

                    // Results are fetched only when the loop ended without error and the caller
                    // asked for them.
                    if(result.success && fetchDtcResults)
                    {
                        // The fetch is authorised with keyId and apiKey directly, not with the key
                        // the device generated.
                        var fetchScriptResult = cloud.getLatestDtcResults(accessToken, token, keyId, apiKey, vin, deviceIdentifier)

                        if(fetchScriptResult.success)
                        {
                            var resultsJsonText = fetchScriptResult.dtcResult

                            // The org.json getters throw JSONException when a key is missing or
                            // has the wrong type. Nothing here catches it, so a malformed reply
                            // propagates to the caller.
                            val responseJson = JSONObject(resultsJsonText)
                            val status = responseJson.getInt("Status")
                            val message = responseJson.getString("Message")

                            val resultsJsonObject = responseJson.getJSONObject("Results")
                            val idVehicleHealthCheck = resultsJsonObject.getInt("IdVehicleHealthCheck")
                            // DateFinished is read as text and parsed with a year-month-day
                            // pattern, with no separators, in the default time zone.
                            val dateFinished = SimpleDateFormat("yyyyMMdd").parse(resultsJsonObject.get("DateFinished").toString())

                            val groupsJsonArray = resultsJsonObject.getJSONArray("Groups")
                            val groupsList = mutableListOf<ScriptDTCResultsGroup>()

                            // Each group element is converted to text and parsed again as its own
                            // object. A group keeps its id, its name, its has-faults flag and its
                            // list of code/description pairs.
                            for (i in 0 until groupsJsonArray.length()) {
                                val groupJsonObjectText = groupsJsonArray.get(i).toString()
                                val groupJsonObject = JSONObject(groupJsonObjectText)

                                val idTempGroup = groupJsonObject.getInt("IdCategoryGroup")
                                val tempGroup = groupJsonObject.getString("CategoryGroup")
                                val tempHasFaults = groupJsonObject.getBoolean("HasFaults")

                                val dtcsJsonArray = groupJsonObject.getJSONArray("DTCs")
                                val dtcsList = mutableListOf<ScriptDTCResultsFaultCode>()

                                // This inner loop variable shadows the outer i, and the outer i is
                                // not used inside, so the two indexes do not interfere.
                                for (i in 0 until dtcsJsonArray.length()) {
                                    val dtcJsonObjectText = dtcsJsonArray.get(i).toString()
                                    val dtcJsonObject = JSONObject(dtcJsonObjectText)

                                    val tempDTCCode = dtcJsonObject.getString("DTCCode")
                                    val tempDTCCodeDescription = dtcJsonObject.getString("DTCCodeDescription")

                                    dtcsList.add(
                                        ScriptDTCResultsFaultCode(tempDTCCode, tempDTCCodeDescription)
                                    )
                                }

                                groupsList.add(ScriptDTCResultsGroup(idTempGroup, tempGroup, tempHasFaults, dtcsList.toTypedArray()))
                            }

                            // Categories with communication issues carry only an id and a name.
                            val categoriesJsonArray = resultsJsonObject.getJSONArray("CategoriesWithCommunicationIssues")
                            val categoryList = mutableListOf<ScriptDTCResultsCategory>()

                            for (i in 0 until categoriesJsonArray.length()) {
                                val categoryJsonObjectText = categoriesJsonArray.get(i).toString()
                                val categoryJsonObject = JSONObject(categoryJsonObjectText)

                                val idTempCategory = categoryJsonObject.getInt("IdCategory")
                                val tempCategory = categoryJsonObject.getString("Category")

                                categoryList.add(
                                    ScriptDTCResultsCategory(idTempCategory, tempCategory)
                                )
                            }

                            // The status and message now come from the cloud JSON, replacing the
                            // placeholder 1 and "OK".
                            var dtcResults = ScriptDTCResults(idVehicleHealthCheck, dateFinished, groupsList.toTypedArray(), categoryList.toTypedArray())
                            var response = ScriptDTCResultsResponse(status, message, dtcResults)

                            result = ScriptDTCsResult(response)
                        }
                        else
                        {
                            // Retrieval failure: the result carries the retriever's error code and
                            // InternalServerError.
                            var message = "Error retrieving DTC results from cloud. ${fetchScriptResult.message}"
                            result = ScriptDTCsResult(
                                "ExecuteDTCScriptResult.RetrieveDTCError",
                                fetchScriptResult.errorCode,
                                BaseError.InternalServerError
                            )
                        }
                    }
                } else {
                    // The download message becomes the suffix of the error name; for example, a
                    // message Foo gives "ExecuteDTCScriptResult.Foo".
                    result = ScriptDTCsResult(
                        "ExecuteDTCScriptResult.${scriptDownloadResult.message}",
                        scriptDownloadResult.errorCode,
                        BaseError.InternalServerError
                    )
                    Log.e(logTag, "ExecuteDTCScript - ${result.errorMessage}")
                }
            } else {
                var message =
                    "Error executing DTC script. ${internalAuthenticationKeyResult.message}"
                // Key generation failed: the result uses code 0 and CheckCredentials.
                result = ScriptDTCsResult(
                    "ExecuteDTCScriptResult.AuthenticationError",
                    0,
                    BaseError.CheckCredentials
                )
            }
        } else {
            // The VIN check failed, so neither the device nor the cloud was contacted.
            result = ScriptDTCsResult(
                "ExecuteDTCScriptResult.VINNotValid",
                0,
                BaseError.VINReadNotPresentOrInvalid
            )
        }

        Log.d(logTag, "ExecuteDTCScript - END")
        return result
    }

    /**
     * Follows the same key, download and execute loop as executeDtcScript, but with no VIN length
     * check and no result fetch. The result holds a success flag, a message and a code.
     */
    fun executeIdentifyVehicle(
        accessToken: String,
        token: String,
        device: DeviceManager,
        keyId: Int, apiKey: String,
        vin: String,
        deviceIdentifier: String
    ): IdentifyScriptResponse {
        Log.d(logTag, "ExecuteIdentifyVehicle - START")

        var result: IdentifyScriptResponse

        // Generating authentication key
        Log.d(logTag, "ExecuteIdentifyVehicle - Generating authentication key")
        var internalAuthenticationKeyResult =
            device.generateConfigFileKey(keyId, apiKey, vin, deviceIdentifier)

        if (internalAuthenticationKeyResult.isSuccess) {
            Log.d(logTag, "ExecuteIdentifyVehicle - Authentication key generated")

            // Download Script from Cloud
            var scriptDownloadResult = cloud.downloadScript(
                accessToken,
                token,
                internalAuthenticationKeyResult.data,
                identifyScriptType,
                deviceIdentifier
            )
            if (scriptDownloadResult.success) {
                Log.d(
                    logTag,
                    "ExecuteIdentifyVehicle - Identify vehicle script downloaded, executing script"
                )

                // The download succeeded, but the cloud reports that no script is needed. The
                // method returns at once, so nothing runs on the device and the END log line is
                // not written.
                if (scriptDownloadResult.message == "ScriptNotRequired") {
                    Log.d(logTag, "ExecuteIdentifyVehicle - Identify vehicle script not required")
                    return IdentifyScriptResponse(true, "ScriptNotRequired", 0);
                }

                var script = scriptDownloadResult.script
                var scriptCompleted = false
                // Default success, kept unless a pass in the loop fails.
                result = IdentifyScriptResponse(true, "", 0)
                while (!scriptCompleted) {

                    // Executing the script
                    var deviceResponse = device.executeScript(script)
                    if (deviceResponse.isSuccess) {
                        // No script id is sent in this flow, so null takes its place.
                        var sendResult =
                            cloud.processScript(
                                accessToken,
                                token,
                                null,
                                vin,
                                deviceResponse.data
                            )

                        if (sendResult.success) {
                            // Status 2 with a serialised script means another part has to run
                            if (sendResult.status == 2 && sendResult.serialisedScript.length > 0) {
                                val decodedValue =
                                    Base64.decode(sendResult.serialisedScript, Base64.DEFAULT)

                                // The decoded part replaces script for the next pass, under the
                                // same status 2 rule as the DTC flow.
                                script = ByteConverter.toByteList(decodedValue)
                                Log.d(
                                    logTag,
                                    "ExecuteIdentifyVehicle - Executing another part of the script"
                                )
                            } else {
                                scriptCompleted = true
                                // Final pass: the result is set to the same success value as the
                                // default.
                                result = IdentifyScriptResponse(true, "", 0)
                            }
                        } else {
                            // The cloud rejected the device's output, so its error code is
                            // returned and the loop stops.
                            scriptCompleted = true
                            var message =
                                "Failed to process Identify Vehicle Script. ${sendResult.message}"
                            Log.e(
                                logTag,
                                "ExecuteIdentifyVehicle - $message"
                            )
                            result = IdentifyScriptResponse(
                                false,
                                "IdentifyVehicleScriptResult.ProcessResultsError",
                                sendResult.errorCode
                            )
                        }
                    } else {
                        // Device execution failed: the raw device data is logged as hex, and the
                        // result uses code 0.
                        scriptCompleted = true
                        var message =
                            "Failed to execute Identify Vehicle Script. Device Response - ${
                                HexUtils.toHexString(
                                    HexUtils.toByteArray(
                                        deviceResponse.data
                                    )
                                )
                            }"
                        result = IdentifyScriptResponse(
                            false,
                            "IdentifyVehicleScriptResult.ScriptExecutionError",
                            0
                        )
                        Log.e(
                            logTag,
                            "ExecuteIdentifyVehicle - $message"
                        )
                    }

                }
            } else {
                // The download message becomes the suffix of the error name, and the retriever's
                // error code is kept.
                result = IdentifyScriptResponse(
                    false,
                    "IdentifyVehicleScriptResult.${scriptDownloadResult.message}",
                    scriptDownloadResult.errorCode
                )
                Log.e(logTag, "ExecuteIdentifyVehicle - ${result.message}")
            }
        } else {
            var message =
                "Failed to generate authentication key. ${internalAuthenticationKeyResult.message}"
            Log.e(
                logTag,
                "ExecuteIdentifyVehicle - $message"
            )
            // Key generation failed, so no download or device script is attempted.
            result = IdentifyScriptResponse(
                false,
                "IdentifyVehicleScriptResult.AuthenticationError",
                0
            )
        }

        Log.d(logTag, "ExecuteIdentifyVehicle - END")
        return result
    }

    /**
     * Passes the data and command type straight to the retriever, with no checks or logging of its
     * own.
     */
    fun sendObdData(accessToken: String, token: String, scriptId: Int, data: Array<Byte>, commandType: Int): OBDDTCResults {
        return cloud.processObdDtc(accessToken, token, scriptId, data, commandType)
    }
}
