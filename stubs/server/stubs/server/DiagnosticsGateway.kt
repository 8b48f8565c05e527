/*
 * STAND-IN for the diagnostics and firmware gateway the app's app/remote clients call
 * (https://api.default-router.example:56841/gateway/api-router/v1/Angel/Diagnostics|Firmware/...),
 * served by BackendStandIn's server and working on its accounts and vehicles. Keys, scripts,
 * config files and firmware images follow the dongle stand-in's contract (stubs/dongle).
 */
package stubs.server

import android.util.Base64
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import stubs.dongle.DongleStandIn
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class DiagnosticsGateway(private val backend: BackendStandIn) {

    /** An open health check: its account, vehicle and what the device read. */
    class HealthCheck(val account: BackendStandIn.Account, val vehicleId: Int) {
        val items = JsonArray()
    }

    val healthChecks = ConcurrentHashMap<Int, HealthCheck>()

    /** Dongles linked to an account by AnalyseVIN: e-mail -> scanned serial -> NC1701 serial. */
    val dongles = ConcurrentHashMap<String, MutableMap<String, String>>()

    /** Config files issued (header + body), by the key's "EZD<serial>" part. */
    val configFiles = ConcurrentHashMap<String, ByteArray>()
    val verified: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Serials with a script run that has not finished. */
    val runningScripts: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Messages sent with SendMessageToLog. */
    val logs: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val latestFirmware = 3 to 8

    fun register() = with(backend) {
        api("Diagnostics/AnalyseVIN") { request ->
            val vin = request.body.str("VIN").uppercase(Locale.ROOT)
            val status = when {
                vin.isEmpty() -> 0
                !VIN.matches(vin) -> 1
                else -> 10
            }
            var vehicleId = 0
            if (status == 10) {
                val account = account(request)
                val vehicle = account.vehicles.firstOrNull { it.str("VIN") == vin } ?: createVehicle(account, vin)
                vehicle.addProperty("ScannedSerialNumber", request.body.str("ScannedSerialNumber"))
                dongles.getOrPut(account.email) { ConcurrentHashMap() }[request.body.str("ScannedSerialNumber")] =
                    request.body.str("NC1701SerialNumber")
                vehicleId = vehicle.int("ConsumerVehicleId")
            }
            mapOf("Status" to status, "ConsumerVehicleId" to vehicleId, "AllowFullDiagnostics" to (status == 10))
        }
        api("Diagnostics/ListSerialNumbers") { request ->
            val linked = dongles[account(request).email].orEmpty()
            mapOf("SerialNumbers" to linked.map { (scanned, nc1701) ->
                mapOf("ScannedSerialNumber" to scanned, "NC1701SerialNumber" to nc1701, "BLEConnectUUID" to "")
            }, "IsSuccess" to true)
        }
        api("Diagnostics/HealthCheckOpen") { request ->
            val account = account(request)
            val vehicle = vehicle(account, request.body.int("ConsumerVehicleId"))
            val id = nextId()
            healthChecks[id] = HealthCheck(account, vehicle.int("ConsumerVehicleId"))
            mapOf("HealthCheckId" to id)
        }
        api("Diagnostics/HealthCheckProcessTelematicsData") { request ->
            val check = healthCheck(request.body.int("HealthCheckId"))
            val result = request.body.getAsJsonObject("ReadResult")
            result?.getAsJsonArray("Parameters")?.map { it.asJsonObject }?.forEach { parameter ->
                check.items.add(item(parameter.str("Description"), if (parameter.int("ErrorCode") == 0) GOOD else WARNING,
                    "${parameter.str("Value")} ${parameter.str("UnitReference")}".trim(), parameter.str("Description"), 0, "Status"))
            }
            mapOf("IsSuccess" to (result?.bool("Success") == true), "Errors" to emptyList<String>())
        }
        api("Diagnostics/ProcessOBDDTC") { request ->
            val check = healthCheck(request.body.str("HealthCheckId").toIntOrNull() ?: 0)
            addDtcs(check, Base64.decode(request.body.str("NC1701Reply"), Base64.DEFAULT),
                request.body.str("DTCStatus").toIntOrNull() ?: ACTIVE)
            success()
        }
        api("Diagnostics/HealthCheckClose") { request ->
            val check = healthChecks.remove(request.body.int("HealthCheckId")) ?: throw BackendStandIn.Refusal(400, "Unknown health check")
            val condition = check.account.conditions.getValue(check.vehicleId)
            // The app joins HealthItems and the per-type lists: the items go in their check type's list only
            condition.add(if (request.body.int("HealthCheckType") == 2) "BackgroundScanHealthItems" else "ManualScanHealthItems", check.items)
            vehicle(check.account, check.vehicleId).addProperty("DateLastHealth", today())
            mapOf("IsSuccess" to true, "Errors" to emptyList<String>())
        }
        api("Diagnostics/GetDescriptions") { data.get("descriptions") }
        api("Diagnostics/GetConfigFile") { request ->
            val key = key(request.body)
            val fields = key.split(';')
            val vin = fields.getOrElse(3) { "" }
            if (!VIN.matches(vin)) {
                mapOf("data" to "", "message" to "No config file for VIN '$vin'", "status" to -3)
            } else {
                val header = byteArrayOf(1, 0, 1) + vin.takeLast(8).toByteArray(Charsets.US_ASCII)
                val body = (vin + ";" + fields[0]).toByteArray(Charsets.US_ASCII)
                configFiles[fields[0]] = header + body
                mapOf("data" to Base64.encodeToString(header + body, Base64.NO_WRAP), "message" to "", "status" to 1)
            }
        }
        api("Diagnostics/Verify") { request ->
            val device = key(request.body).substringBefore(';')
            val reply = Base64.decode(request.body.str("Data"), Base64.DEFAULT)
            val issued = configFiles[device]
            val ok = issued != null && reply.size >= 4 &&
                DongleStandIn.crc16X25(issued, 0, issued.size) == ((reply[2].toInt() and 0xFF) shl 8 or (reply[3].toInt() and 0xFF))
            if (ok) verified.add(device)
            success(ok)
        }
        api("Diagnostics/GetScript") { request ->
            val device = key(request.body).substringBefore(';')
            when {
                !runningScripts.add(device) -> mapOf("Status" to -4, "Message" to "Previous run in progress", "Script" to "")
                request.body.int("ScriptType") == 3 ->
                    script(DongleStandIn.script(byteArrayOf(0x42, 0x01), byteArrayOf(0x18)))
                else -> script(DongleStandIn.script(byteArrayOf(0x46, 0x04), byteArrayOf(0x46, 0x07), byteArrayOf(0x46, 0x05)))
            }
        }
        api("Diagnostics/ResetExecution") { request ->
            success(runningScripts.remove(key(request.body).substringBefore(';')))
        }
        api("Diagnostics/ProcessScript") { request ->
            val reply = Base64.decode(request.body.str("ReplyData"), Base64.DEFAULT)
            val check = healthChecks[request.body.int("HealthCheckId")]
            if (check != null) {
                DongleStandIn.scriptReplies(reply).zip(listOf(ACTIVE, HISTORIC, PENDING)).forEach { (dtcs, type) -> addDtcs(check, dtcs, type) }
            }
            runningScripts.clear()
            mapOf("Status" to if (reply.isNotEmpty() && (reply[0].toInt() and 0xFF) == 0xCB) 1 else -1, "Message" to "", "Script" to "")
        }
        api("Diagnostics/SendMessageToLog") { request ->
            logs.add(request.body.str("Message"))
            success()
        }
        api("Firmware/GenerateUnlockCode") { request ->
            val code = DongleStandIn.unlockCodeFor(Base64.decode(request.body.str("Key"), Base64.DEFAULT))
            mapOf("data" to URLEncoder.encode(Base64.encodeToString(code, Base64.NO_WRAP), "UTF-8"))
        }
        api("Firmware/LatestVersion") {
            mapOf("Version" to "${latestFirmware.first}.${latestFirmware.second}", "Filename" to "nc1701-${latestFirmware.first}.${latestFirmware.second}.bin")
        }
        route(BackendStandIn.API + "Firmware/DownloadFirmware") { request ->
            if (!tokens.containsKey(request.bearer)) BackendStandIn.Reply(401, "")
            else BackendStandIn.Reply(200, DongleStandIn.firmwareImage(latestFirmware.first, latestFirmware.second))
        }
    }

    private fun healthCheck(id: Int) = healthChecks[id] ?: throw BackendStandIn.Refusal(400, "Unknown health check")

    /** The text of a dongle key: base64 of "EZD<serial>;..." (the dongle's reply less its first byte). */
    private fun key(body: JsonObject) = String(Base64.decode(body.str("Key"), Base64.DEFAULT), Charsets.UTF_8)

    private fun script(script: ByteArray) = mapOf("Status" to 1, "Message" to "", "Script" to Base64.encodeToString(script, Base64.NO_WRAP))

    /**
     * The fault codes of a DTC reply (C6 nn (hi lo)*nn) as health items of fault code [type], each
     * once: a check reports its faults both by ProcessOBDDTC and by ProcessScript.
     */
    private fun addDtcs(check: HealthCheck, reply: ByteArray, type: Int) {
        if (reply.size < 2 || (reply[0].toInt() and 0xFF) != 0xC6) return
        for (i in 0 until (reply[1].toInt() and 0xFF)) {
            val code = dtc((reply[2 + 2 * i].toInt() and 0xFF) shl 8 or (reply[3 + 2 * i].toInt() and 0xFF))
            val description = "$code: ${FAULTS[type] ?: "Fault"}"
            if (check.items.none { it.asJsonObject.str("Description") == description })
                check.items.add(item("Engine", ERROR, FAULTS[type] ?: "Fault", description, type, "Fault Code"))
        }
    }

    private fun item(category: String, condition: Int, conditionDescription: String, description: String, faultCodeType: Int, type: String) =
        JsonObject().apply {
            addProperty("Category", category); addProperty("Condition", condition)
            addProperty("ConditionDescription", conditionDescription); addProperty("DateRead", today())
            addProperty("Description", description); addProperty("FaultCodeType", faultCodeType); addProperty("Type", type)
        }

    private fun today() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(Date())

    companion object {
        private val VIN = Regex("[A-HJ-NPR-Z0-9]{17}")

        // Health item conditions and fault code types, as the app's HealthItem reads them
        private const val GOOD = 1
        private const val WARNING = 2
        private const val ERROR = 3
        private const val ACTIVE = 1
        private const val HISTORIC = 4
        private const val PENDING = 5
        private val FAULTS = mapOf(ACTIVE to "Active fault", HISTORIC to "Historic fault", PENDING to "Pending fault")

        /** A SAE J2012 code: 2 bits system (P, C, B, U), then four hex digits. */
        fun dtc(value: Int) = "PCBU"[value shr 14] + "%04X".format(value and 0x3FFF)
    }
}
