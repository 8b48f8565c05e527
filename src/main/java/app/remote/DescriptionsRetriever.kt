/*
 * Posts a token to the descriptions endpoint and wraps the outcome in a
 * DescriptionsDownloadResult. On HTTP 200 the raw response text is passed through unparsed; on any
 * other code an error message carries the status code and message.
 */
package app.remote

import com.galradex.nebualasdk.Data.APIResults.DescriptionsDownloadResult
import org.json.JSONObject

class DescriptionsRetriever : BaseApiRetriever("nebsdkDescRetriever") {

    fun downloadDescriptions(accessToken: String, token: String): DescriptionsDownloadResult {

        var resultToReturn: DescriptionsDownloadResult

        // Request the descriptions
        val jsonObj = JSONObject()
        jsonObj.put("Token", token)

        val finalJsonPayload = jsonObj.toString()
        val connectionResult =
            postToAPI("v1/Angel/Diagnostics/GetDescriptions", finalJsonPayload.toByteArray(), accessToken)

        // Only 200 counts, and a 200 with an empty body still reports failure, though with an
        // empty error message.
        resultToReturn = if (connectionResult.responseCode == 200) {
            DescriptionsDownloadResult(
                connectionResult.response.isNotEmpty(),
                "",
                connectionResult.response,
            )
        } else {
            DescriptionsDownloadResult(
                false,
                "Unable to download Descriptions from cloud. Http code " + connectionResult.responseCode + ", " + connectionResult.responseMessage,
                "",
            )
        }

        return resultToReturn
    }
}
