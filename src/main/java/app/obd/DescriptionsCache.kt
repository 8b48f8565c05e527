package app.obd

import android.content.Context
import android.util.Log
import app.remote.DescriptionsRetriever
import app.storage.DescriptionStorage
import com.galradex.nebualasdk.Data.DescriptionsResponse
import org.json.JSONArray

internal class DescriptionsCache {

    /**
     * Doubles as the log tag and the cache name.
     */
    private val cacheKey = "nebsdkDescriptions"
    private val storage = DescriptionStorage()
    private val descriptionsApi = DescriptionsRetriever()
    private var descriptions: Map<Int, DescriptionsResponse>? = null

    /**
     * Downloads descriptions from the API and stores them on success, then
     * loads descriptions from the storage cache when it is not empty.
     */
    fun refreshDescriptions(
        accessToken: String,
        token: String,
        context: Context,
    ): Boolean {
        Log.d(cacheKey, "Refreshing descriptions")
        val result = descriptionsApi.downloadDescriptions(accessToken, token)
        // A failed download leaves the stored copy alone, so descriptions saved by an earlier
        // refresh are still loaded below.
        if (result.success) {
            Log.d(cacheKey, "Descriptions retrieved - $result")
            storage.save(result.serialisedDescriptions, context)
        }

        val cached = storage.load(context)
        // An empty stored string means nothing has been cached; in that case the in-memory map
        // keeps its earlier value.
        if (cached != "") {
            Log.d(cacheKey, "Cached descriptions - $cached")
            descriptions = parseDescriptions(cached)
        }
        // Returns false if no descriptions were ever parsed, for example on the first refresh with no
        // download and no stored copy.
        return (descriptions?.size ?: 0) > 0
    }

    fun getDescriptions(): Map<Int, DescriptionsResponse>? = descriptions

    /**
     * Expects a JSON array of objects with id, description, unitId, unitReference, scalingFactor
     * and scalingInfo. A missing key or a non-numeric id or scalingFactor throws. For a duplicate
     * id, the later entry wins.
     */
    private fun parseDescriptions(json: String): Map<Int, DescriptionsResponse> {
        val result = mutableMapOf<Int, DescriptionsResponse>()
        val root = JSONArray(json)
        for (i in 0 until root.length()) {
            val obj = root.getJSONObject(i)
            val idStr = obj["id"].toString()
            val desc = obj["description"].toString()
            val unitId = obj["unitId"].toString()
            val unitRef = obj["unitReference"].toString()
            val scalingStr = obj["scalingFactor"].toString()
            val scalingInfo = obj["scalingInfo"].toString()
            result[idStr.toInt()] = DescriptionsResponse(
                idStr.toInt(), desc, unitId, unitRef, scalingStr.toDouble(), scalingInfo
            )
        }
        return result
    }
}
