/*
 * Reads a health-check outcome from JSON: IsSuccess sets the flag, and the Errors array is
 * filtered down to its string elements, which toString then joins for display.
 */
package com.galradex.nebualasdk.Data.APIResults

import java.io.Serializable
import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class HealthCheckResponse : Serializable {
    var errors = ArrayList<String>()
    var IsSuccess = false

	// Keeps only the string elements of the array
	fun stringArrayFromJSONArray(jsonArray: JSONArray): ArrayList<String>
	{
		val list = ArrayList<String>()
		for (i in 0 until jsonArray.length())
		{
			val element = jsonArray[i]
			if (element is String)
				list.add(element)
		}
		return list
	}
    constructor() {}
    constructor(json: JSONObject) {
        if (json.has("IsSuccess")) IsSuccess = json.getBoolean("IsSuccess")
        // Without an Errors key the list stays empty.
        if (json.has("Errors")) errors = stringArrayFromJSONArray(json.getJSONArray("Errors"))
    }

    fun stringArrayToString(arr: ArrayList<String>?): String {
        return if (arr != null) {
			// Example: the list "low oil", "tyre" gives "[low oil, tyre]", because joinToString's
			// default separator is a comma and a space.
			val string = arr.joinToString(prefix="[", postfix="]", transform = { x -> x })
			string
        } else {
            "null"
        }
    }

    override fun toString(): String {
        return "HealthCheckResponse(IsSuccess: " + IsSuccess + ", Errors: " + stringArrayToString(errors) + ")"
    }
}
