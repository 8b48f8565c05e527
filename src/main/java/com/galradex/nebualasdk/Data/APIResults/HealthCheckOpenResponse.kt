/*
 * Carries the id of an opened health check, read from the HealthCheckId key; -1 remains when that
 * key is absent.
 */
package com.galradex.nebualasdk.Data.APIResults

import java.io.Serializable

import org.json.JSONObject

class HealthCheckOpenResponse : Serializable {
    var healthCheckId = -1

    constructor() {}
    constructor(json: JSONObject) {
        if (json.has("HealthCheckId")) healthCheckId = json.getInt("HealthCheckId")
    }

    override fun toString(): String {
        return "HealthCheckOpenResponse(HealthCheckId: $healthCheckId)"
    }
}
