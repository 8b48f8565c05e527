package com.galradex.nebualasdk.Data.APIResults

import java.io.Serializable

import org.json.JSONObject

/**
 * Both fields default to an empty string when their key is missing.
 */
class LatestFirmwareResponse : Serializable {
    var Version: String = ""
    var Filename: String = ""

    constructor() {}
    constructor(json: JSONObject) {
        if (json.has("Version")) Version = json.getString("Version")
        if (json.has("Filename")) Filename = json.getString("Filename")
    }

    override fun toString(): String {
        return "LatestFirmwareResponse(Version: $Version, Filename: $Filename)"
    }
}
