/*
 * Carries a VIN analysis result read from JSON, where each absent key keeps its default (0, 0 and
 * false).
 */
package com.galradex.nebualasdk.Data.APIResults

import java.io.Serializable

import org.json.JSONObject

class AnalyseVINResponse : Serializable {
    var Status = 0
    var ConsumerVehicleId = 0
    var AllowFullDiagnostics = false

    constructor() {}
    constructor(json: JSONObject) {
        // A key that is present but not convertible to an int makes getInt throw a JSONException
        // instead of keeping the default.
        if (json.has("Status")) Status = json.getInt("Status")
        if (json.has("ConsumerVehicleId")) ConsumerVehicleId = json.getInt("ConsumerVehicleId")
        if (json.has("AllowFullDiagnostics")) AllowFullDiagnostics =
            json.getBoolean("AllowFullDiagnostics")
    }

    override fun toString(): String {
        return "AnalyseVINResponse(Status: " + Status + ", " +
                "ConsumerVehicleId: " + ConsumerVehicleId + ", " +
                "AllowFullDiagnostics: " + AllowFullDiagnostics + ")"
    }
}
