package app.remote

import com.galradex.nebualasdk.Data.APIResults.AnalyseVINResponse
import com.galradex.nebualasdk.Data.APIResults.HealthCheckOpenResponse
import com.galradex.nebualasdk.Data.APIResults.HealthCheckResponse
import com.galradex.nebualasdk.Data.APIResults.ListSerialNumberResponse
import com.galradex.nebualasdk.Data.APIResults.ResponseWrapper
import com.galradex.nebualasdk.Data.SDKResults.ReadResult
import org.json.JSONObject

/**
 * The Diagnostics retriever class; making specific Diagnostics API calls
 */
internal class DiagnosticsApiRetriever : BaseApiRetriever("nebsdkApiRetriever") {

    /**
     * Close the Health Check with the given Health Check Identifier.
     *
     * @param accessToken The bearer token for the Authorization header
     * @param token The token sent in the request body
     * @param healthCheckId The Health Check identifier
     * @param healthCheckType The type of Health Check
     */
    fun closeHealthCheck(accessToken: String, token: String, healthCheckId : Int, healthCheckType: Int): ResponseWrapper<HealthCheckResponse> {

        val request = JSONObject()
        request.put("Token", token)
        request.put("HealthCheckId", healthCheckId)
        request.put("HealthCheckType", healthCheckType)

        val requestJSON = request.toString()

        val msgIn = requestJSON.toByteArray(charset = Charsets.UTF_8)
        // readErrorBody makes any failure body available as the error message, not only a 400 one.
        val response = postToAPI("v1/Angel/Diagnostics/HealthCheckClose", msgIn, accessToken, readErrorBody = true)

        // On failure the raw error body is the message and the result is null. On success the
        // message is empty.
        val errorMessage = if (response.isErrorResponse) response.response else ""
        val result = if (response.isErrorResponse) null else {
            // A blank success body yields a default response instead of failing to parse an empty
            // JSON object.
            if (response.response.isBlank()) HealthCheckResponse()
            else HealthCheckResponse(JSONObject(response.response))
        }

        // A transport failure arrives here as status 1000 with its exception message.
        return ResponseWrapper(response.responseCode, response.responseMessage, errorMessage, result)
    }

    /**
     * Open a Health Check for the Consumer Vehicle.
     *
     * @param accessToken The bearer token for the Authorization header
     * @param token The token sent in the request body
     * @param consumerVehicleId The Consumer Vehicle identifier
     */
    fun openHealthCheck(accessToken: String, token: String, consumerVehicleId : Int): ResponseWrapper<HealthCheckOpenResponse> {

        val request = JSONObject()
        request.put("Token", token)
        request.put("ConsumerVehicleId", consumerVehicleId)

        val requestJSON = request.toString()
        val msgIn = requestJSON.toByteArray(charset = Charsets.UTF_8)
        val response = postToAPI("v1/Angel/Diagnostics/HealthCheckOpen", msgIn, accessToken, readErrorBody = true)

        val errorMessage = if (response.isErrorResponse) response.response else ""
        val result = if (response.isErrorResponse) null else {
            if (response.response.isBlank()) HealthCheckOpenResponse()
            else HealthCheckOpenResponse(JSONObject(response.response))
        }

        return ResponseWrapper(response.responseCode, response.responseMessage, errorMessage, result)
    }

    /**
     * Send the Telematics Data of the Health Check to be processed.
     *
     * @param accessToken The bearer token for the Authorization header
     * @param token The token sent in the request body
     * @param healthCheckId The Health Check identifier
     * @param readResult The Telematics Data
     */
    fun processTelematicsData(accessToken: String, token: String, healthCheckId : Int, readResult: ReadResult): ResponseWrapper<HealthCheckResponse> {

        val request = JSONObject()
        request.put("Token", token)
        request.put("HealthCheckId", healthCheckId)
        // The read result is nested as a JSON object under "ReadResult", not as a string.
        request.put("ReadResult", readResult.putToJSON())

        val requestJSON = request.toString()

        val msgIn = requestJSON.toByteArray(charset = Charsets.UTF_8)
        val response = postToAPI("v1/Angel/Diagnostics/HealthCheckProcessTelematicsData", msgIn, accessToken, readErrorBody = true)

        val errorMessage = if (response.isErrorResponse) response.response else ""
        val result = if (response.isErrorResponse) null else {
            if (response.response.isBlank()) HealthCheckResponse()
            else HealthCheckResponse(JSONObject(response.response))
        }

        return ResponseWrapper(response.responseCode, response.responseMessage, errorMessage, result)
    }

    /**
     * Gets the list of Serial Numbers
     *
     * @param accessToken The bearer token for the Authorization header
     * @param token The token sent in the request body
     */
    fun listSerialNumbers(accessToken: String, token: String): ResponseWrapper<ListSerialNumberResponse> {

        val request = JSONObject()
        request.put("Token", token)

        val requestJSON = request.toString()

        val msgIn = requestJSON.toByteArray(charset = Charsets.UTF_8)
        val response = postToAPI("v1/Angel/Diagnostics/ListSerialNumbers", msgIn, accessToken, readErrorBody = true)

        val errorMessage = if (response.isErrorResponse) response.response else ""
        // As with the other calls, a 200 with a body that is not JSON throws from the JSONObject
        // constructor, since only the blank case is guarded.
        val result = if (response.isErrorResponse) null else {
             if (response.response.isBlank()) ListSerialNumberResponse()
            else ListSerialNumberResponse(JSONObject(response.response))
        }

        return ResponseWrapper(response.responseCode, response.responseMessage, errorMessage, result)
    }

    /**
     * Analyse the vehicle, using the VIN number
     *
     * @param accessToken The bearer token for the Authorization header
     * @param token The token sent in the request body
     * @param VIN The Vehicle VIN number
     * @param NC1701SerialNumber The NC1701 Serial Number
     * @param scannedSerialNumber The Scanned device Serial Number
     * @param bleConnectUUID The connection identifier of the BLE device
     * @param isDeviceInstall Is a Device install being run?
     */
    fun analyseVin(accessToken: String, token: String, VIN : String,
                   NC1701SerialNumber: String,
                   scannedSerialNumber: String,
                   bleConnectUUID: String,
                   isDeviceInstall: Boolean): ResponseWrapper<AnalyseVINResponse> {

        val request = JSONObject()
        request.put("Token", token)
        request.put("VIN", VIN)
        request.put("NC1701SerialNumber", NC1701SerialNumber)
        request.put("ScannedSerialNumber", scannedSerialNumber)
        request.put("BLEConnectUUID", bleConnectUUID)
        // The flag is sent as a JSON boolean, not a string.
        request.put("IsDeviceInstall", isDeviceInstall)

        val requestJSON = request.toString()

        val msgIn = requestJSON.toByteArray(charset = Charsets.UTF_8)
        val response = postToAPI("v1/Angel/Diagnostics/AnalyseVIN", msgIn, accessToken, readErrorBody = true)

        val errorMessage = if (response.isErrorResponse) response.response else ""
        val result = if (response.isErrorResponse) null else {
             if (response.response.isBlank()) AnalyseVINResponse()
            else AnalyseVINResponse(JSONObject(response.response))
        }

        return ResponseWrapper(response.responseCode, response.responseMessage, errorMessage, result)
    }
}
