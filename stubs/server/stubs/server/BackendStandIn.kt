/*
 * STAND-IN for the app's backend, which cannot be had here: the REST API gateway that ApiService
 * calls (https://api.service-gateway.example:56841/gateway/api-router/), the diagnostics and
 * firmware gateway of app/remote (https://api.default-router.example:56841/gateway/api-router) and
 * the identity service of app.attrs.AuthConfig. One plain-HTTP server on 127.0.0.1 at a free port,
 * started in-process by the tests and by the README's start; the app reaches it through the
 * setting of com.octo.mbcd.consumer.api.ServerHost (system property "mbcd.server" = [url]).
 * It keeps its own state: accounts, tokens, profiles, vehicles, bookings, messages, rewards.
 * Reference data (languages, makes and models, dealer locations, challenges ...) is read from
 * stubs/server/backend-data.json.
 */
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class BackendStandIn(dataFile: File = File("stubs/server/backend-data.json")) : AutoCloseable {

    /** One consumer account: identity (password, flags) and everything the API keeps for it. */
    class Account(val email: String, var firstName: String, var lastName: String) {
        val userId: String = UUID.randomUUID().toString()
        var password = ""
        var mustChangePassword = true
        var activated = true
        var dealer = false
        var diagnosticsDebug = false
        var phone = ""
        var photo = ""
        var fcmToken = ""
        val profile = JsonObject()
        val terms = JsonObject()
        val vehicles = mutableListOf<JsonObject>()
        val serviceRecords = HashMap<Int, JsonArray>()
        val conditions = HashMap<Int, JsonObject>()
        val bookings = mutableListOf<JsonObject>()
        val messages = JsonArray()
        var points = 0
        val history = JsonArray()
        val ongoingChallenges = HashSet<Int>()
    }

    val data: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject
    val accounts = ConcurrentHashMap<String, Account>()

    /** Tokens this server issued: access token -> e-mail of its account ("" for a client token). */
    val tokens = ConcurrentHashMap<String, String>()
    private val idTokens = ConcurrentHashMap<String, String>()

    /** Mails the backend sent (temporary passwords): e-mail -> text. */
    val outbox = ConcurrentHashMap<String, String>()

    /** Uploaded vehicle photos, by the name in their URL ([url]/photos/name). */
    private val photos = ConcurrentHashMap<String, ByteArray>()

    /** Each path the app called, in order. */
    val calls: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private val gson = Gson()
    private val ids = AtomicInteger(1000)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val routes = HashMap<String, (Request) -> Reply>()

    /** The diagnostics and firmware gateway: its health checks, config files and kept logs. */
    val gateway = DiagnosticsGateway(this)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    class Request(val path: String, val body: JsonObject, val bearer: String?)
    class Reply(val code: Int, val bytes: ByteArray) {
        constructor(code: Int, body: String) : this(code, body.toByteArray())
    }

    /** An HTTP error whose body is the ErrorResponse the app parses. */
    class Refusal(val code: Int, message: String) : Exception(message)

    init {
        identityRoutes()
        accountRoutes()
        vehicleRoutes()
        bookingRoutes()
        rewardRoutes()
        gateway.register()
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
    }

    override fun close() = server.stop(0)

    fun route(path: String, handler: (Request) -> Reply) {
        routes[path] = handler
    }

    /** A REST route: the bearer must be one this server issued, the reply is [handler]'s JSON. */
    fun api(path: String, handler: (Request) -> Any?) = route(API + path) { request ->
        if (request.bearer == null || !tokens.containsKey(request.bearer)) Reply(401, "")
        else Reply(200, handler(request)?.let { gson.toJson(it) } ?: "")
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        calls.add(path)
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).let { if (it.isJsonObject) it.asJsonObject else JsonObject() }
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val handler = routes[path] ?: routes.entries.firstOrNull { path.startsWith(it.key + "/") }?.value
        val reply = try {
            handler?.invoke(Request(path, body, bearer)) ?: Reply(404, "")
        } catch (e: Refusal) {
            Reply(e.code, gson.toJson(mapOf("ErrorCode" to e.code, "IsSuccess" to false, "Errors" to listOf(e.message))))
        }
        val bytes = reply.bytes
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    fun nextId() = ids.incrementAndGet()

    /** The account the request's Token (the e-mail, after the app's interceptor) names. */
    fun account(request: Request): Account = request.body.str("Token").let { token ->
        accounts[token] ?: accounts.values.firstOrNull { it.userId == token } ?: accounts[tokens[request.bearer]]
    } ?: throw Refusal(400, "Unknown account")

    private fun issueToken(email: String) = UUID.randomUUID().toString().also { tokens[it] = email }

    // ---------------------------------------------------------------- identity service

    private fun identityRoutes() {
        route("/identity/users/search") { request ->
            val account = accounts[request.body.str("email")]
            val found = account != null && (!request.body.bool("dealer") || account.dealer)
            Reply(200, gson.toJson(mapOf("userId" to if (found) account!!.userId else "")))
        }
        // This route answers a request of any HTTP method, since neither this route nor handle
        // checks the method, unlike an OAuth 2.0 token endpoint, which accepts only POST.
        route("/identity/token") { request ->
            if (request.body.str("grant_type") == "client_credentials") {
                // A client_credentials grant gets a token here without any client authentication
                // being checked, unlike an OAuth 2.0 token endpoint, which authenticates the
                // client before it issues a token for this grant.
                Reply(200, gson.toJson(mapOf("access_token" to issueToken(""))))
            } else {
                val account = accounts.values.firstOrNull { it.userId == request.body.str("user_id") }
                when {
                    account == null || account.password != request.body.str("password") ->
                        grantError("Invalid credentials")
                    !account.activated -> grantError("AF001: account not activated")
                    account.mustChangePassword -> grantError("HPDAA0295E: the password must be changed")
                    else -> {
                        val idToken = UUID.randomUUID().toString()
                        idTokens[idToken] = account.email
                        Reply(200, gson.toJson(mapOf("id_token" to idToken, "refresh_token" to UUID.randomUUID().toString())))
                    }
                }
            }
        }
        route("/identity/exchange") { request ->
            val email = idTokens.remove(request.body.str("id_token"))
            if (email == null) grantError("Unknown id token")
            else Reply(200, gson.toJson(mapOf("access_token" to issueToken(email))))
        }
    }

    private fun grantError(description: String) =
        Reply(400, gson.toJson(mapOf("error" to "invalid_grant", "error_description" to description)))

    /** Gives [email] a new temporary password that must be changed at the next sign-in, and mails it. */
    private fun sendTemporaryPassword(account: Account) {
        account.password = "Tmp-" + UUID.randomUUID().toString().take(8)
        account.mustChangePassword = true
        outbox[account.email] = account.password
    }

    // ---------------------------------------------------------------- account

    private fun accountRoutes() {
        api("Account/Register") { request ->
            val email = request.body.str("EmailAddress")
            if (accounts.containsKey(email)) {
                mapOf("IsSuccess" to false, "Status" to 2, "StatusDescription" to "AccountNotAvailable", "ConsumerId" to 0,
                    "Errors" to emptyList<String>(), "Token" to "", "TokenValidSeconds" to 0)
            } else {
                val account = Account(email, request.body.str("FirstName"), request.body.str("LastName"))
                account.profile.addProperty("LanguageId", request.body.int("LanguageId"))
                account.messages.addAll(data.getAsJsonArray("messages").deepCopy())
                account.messages.forEach { it.asJsonObject.addProperty("ConsumerMessageId", nextId()) }
                account.points = data.get("startPoints").asInt
                accounts[email] = account
                sendTemporaryPassword(account)
                mapOf("IsSuccess" to true, "Status" to 1, "StatusDescription" to "Registered", "ConsumerId" to nextId(),
                    "Errors" to emptyList<String>(), "Token" to issueToken(email), "TokenValidSeconds" to 3600)
            }
        }
        api("Account/Connect") { request ->
            val account = accounts[request.body.str("Login")]
            val ok = account != null && account.password == request.body.str("Password") && !account.mustChangePassword
            mapOf("EnableDiagnosticsDebug" to (ok && account!!.diagnosticsDebug), "Token" to if (ok) issueToken(account!!.email) else "", "IsSuccess" to ok,
                "TokenValidSeconds" to 3600, "CustomerId" to 1, "ConsumerId" to 1, "IsVehicleScanned" to (account?.vehicles?.isNotEmpty() == true))
        }
        api("Account/Validate") { request ->
            val account = runCatching { account(request) }.getOrNull()
            mapOf("Errors" to if (account != null) emptyList() else listOf("Unknown account"), "IsSuccess" to (account != null),
                "EnableDiagnosticsDebug" to (account?.diagnosticsDebug == true), "showChangePassword" to false)
        }
        api("Account/DownloadProfile") { request ->
            val account = account(request)
            JsonObject().apply {
                addProperty("Firstname", account.firstName); addProperty("Lastname", account.lastName)
                addProperty("Email", account.email); addProperty("Phone", account.phone)
                PROFILE_INTS.forEach { addProperty(it, account.profile.int(it)) }
                PROFILE_STRINGS.forEach { addProperty(it, account.profile.str(it)) }
                PROFILE_FLAGS.forEach { addProperty(it, account.profile.bool(it)) }
            }
        }
        api("Account/UpdateProfile") { request ->
            val account = account(request)
            if (request.body.has("Firstname")) account.firstName = request.body.str("Firstname")
            if (request.body.has("Lastname")) account.lastName = request.body.str("Lastname")
            if (request.body.has("Phone")) account.phone = request.body.str("Phone")
            (PROFILE_INTS + PROFILE_STRINGS + PROFILE_FLAGS).filter { request.body.has(it) }
                .forEach { account.profile.add(it, request.body.get(it)) }
            mapOf("Errors" to emptyList<String>(), "IsSuccess" to true, "ConsumerId" to 1)
        }
        api("Account/SetConsumerPhone") { request ->
            account(request).phone = request.body.str("Phone")
            success()
        }
        api("Account/UploadConsumerProfileImage") { request ->
            account(request).photo = request.body.str("Image")
            success()
        }
        route(API + "Account/DownloadConsumerProfileImage") { request ->
            if (!tokens.containsKey(request.bearer)) Reply(401, "") else Reply(200, account(request).photo)
        }
        route(API + "Account/DeleteConsumerAccount") { request ->
            if (!tokens.containsKey(request.bearer)) Reply(401, "")
            else Reply(200, (accounts.remove(account(request).email) != null).toString())
        }
        api("Account/ListAvailableLanguages") {
            mapOf("Errors" to emptyList<String>(), "IsSuccess" to true, "Languages" to data.get("languages"))
        }
        api("Account/DownloadTermsAndConditions") { request ->
            val account = account(request)
            val details = data.getAsJsonArray("terms").deepCopy().onEach {
                val term = it.asJsonObject
                term.addProperty("IsAccepted", account.terms.bool(term.str("TandCId")))
            }
            mapOf("TermsAndConditions" to mapOf("TimeLastAccepted" to "", "Details" to details), "IsSuccess" to true)
        }
        api("Account/RecordTermsAndConditions") { request ->
            val account = account(request)
            request.body.getAsJsonArray("TermsAndConditions").forEach {
                account.terms.addProperty(it.asJsonObject.str("TandCId"), it.asJsonObject.bool("IsAccepted"))
            }
            success()
        }
        api("Account/RecordFirebaseMessagingToken") { request ->
            account(request).fcmToken = request.body.str("FCMToken")
            success()
        }
        api("Account/GetDealerContactDetails") {
            data.getAsJsonObject("dealer").deepCopy().apply { addProperty("IsSuccess", true); add("Errors", JsonArray()) }
        }
        // Whoever forgot the password has no token: this call is not checked for one.
        route(API + "Account/SendPasswordResetEmail") { request ->
            accounts[request.body.str("EmailAddress")]?.let { sendTemporaryPassword(it) } ?: throw Refusal(400, "Unknown account")
            Reply(200, "")
        }
        api("Account/ChangePassword") { request ->
            val account = accounts[request.body.str("Login")] ?: throw Refusal(400, "Unknown account")
            if (account.password != request.body.str("Password")) throw Refusal(400, "PasswordWrong")
            if (account.password == request.body.str("NewPassword")) throw Refusal(400, "PasswordAlreadyUsed")
            account.password = request.body.str("NewPassword")
            account.mustChangePassword = false
            null
        }
        api("Account/ThisWillFail") { throw Refusal(500, "This call always fails") }
        api("Messages/GetMessages") { request ->
            account(request).messages.filter { request.body.bool("ShowAll") || !it.asJsonObject.bool("IsRead") }
        }
        api("Messages/MarkAsRead") { request ->
            val message = account(request).messages.map { it.asJsonObject }
                .firstOrNull { it.int("ConsumerMessageId") == request.body.int("MessageId") } ?: throw Refusal(400, "Unknown message")
            message.addProperty("IsRead", true)
            success()
        }
    }

    // ---------------------------------------------------------------- vehicles

    /** The vehicle [request]'s ConsumerVehicleId names, of its account. */
    fun vehicle(account: Account, id: Int): JsonObject =
        account.vehicles.firstOrNull { it.int("ConsumerVehicleId") == id } ?: throw Refusal(400, "Unknown vehicle")

    /** Adds a vehicle with every detail field the app reads. */
    fun createVehicle(account: Account, vin: String, fields: JsonObject = JsonObject()): JsonObject {
        val vehicle = JsonObject()
        VEHICLE_STRINGS.forEach { vehicle.addProperty(it, "") }
        VEHICLE_INTS.forEach { vehicle.addProperty(it, 0) }
        VEHICLE_FLAGS.forEach { vehicle.addProperty(it, false) }
        val id = nextId()
        vehicle.addProperty("ConsumerVehicleId", id)
        vehicle.addProperty("VIN", vin)
        vehicle.addProperty("AllowFullDiagnostics", true)
        updateVehicle(vehicle, fields)
        account.vehicles.add(vehicle)
        account.serviceRecords[id] = JsonArray()
        account.conditions[id] = JsonObject().apply {
            add("HealthItems", JsonArray()); add("ManualScanHealthItems", JsonArray()); add("BackgroundScanHealthItems", JsonArray())
        }
        return vehicle
    }

    private fun updateVehicle(vehicle: JsonObject, fields: JsonObject) {
        fields.str("NickName").takeIf { fields.has("NickName") }?.let { vehicle.addProperty("Nickname", it); vehicle.addProperty("VehicleName", it) }
        fields.str("RegistrationPlate").takeIf { fields.has("RegistrationPlate") }?.let { vehicle.addProperty("PlateNumber", it) }
        if (fields.has("Colour")) vehicle.addProperty("Colour", fields.str("Colour"))
        if (fields.has("VIN") && fields.str("VIN").isNotEmpty()) vehicle.addProperty("VIN", fields.str("VIN"))
        if (fields.has("OdometerReading")) {
            vehicle.addProperty("OdometerReading", fields.int("OdometerReading"))
            vehicle.addProperty("OdometerForDisplay", "${fields.int("OdometerReading")} km")
        }
    }

    private fun vehicleRoutes() {
        api("Vehicles/GetVehicles") { request ->
            val account = accounts[request.body.str("email")] ?: account(request)
            mapOf("Vehicles" to account.vehicles.map { vehicle ->
                VEHICLE_SUMMARY.associateWith { vehicle.get(it) }
            }, "IsSuccess" to true, "Errors" to emptyList<String>())
        }
        api("Vehicles/GetVehicleDetail") { request ->
            vehicle(account(request), request.body.int("ConsumerVehicleId"))
        }
        api("Vehicles/ManuallyCreateVehicle") { request ->
            val account = account(request)
            val vin = request.body.str("VIN")
            // 1003: the account already has a vehicle of this VIN
            if (account.vehicles.any { it.str("VIN") == vin }) mapOf("IsSuccess" to false, "Status" to 1003)
            else mapOf("IsSuccess" to true, "ConsumerVehicleId" to createVehicle(account, vin, request.body).int("ConsumerVehicleId"), "Status" to 1)
        }
        api("Vehicles/UpdateVehicleDetails") { request ->
            updateVehicle(vehicle(account(request), request.body.int("ConsumerVehicleId")), request.body)
            success()
        }
        api("Vehicles/UploadVehiclePhoto") { request ->
            val vehicle = vehicle(account(request), request.body.int("ConsumerVehicleId"))
            val name = UUID.randomUUID().toString()
            photos[name] = java.util.Base64.getMimeDecoder().decode(request.body.str("Image"))
            vehicle.addProperty("Image", "$url/photos/$name")
            success()
        }
        // The app loads a vehicle's Image as a URL, without a token
        route("/photos") { request -> photos[request.path.substringAfterLast('/')]?.let { Reply(200, it) } ?: Reply(404, "") }
        api("Vehicles/DeleteVehicleDetails") { request ->
            val account = account(request)
            success(account.vehicles.remove(vehicle(account, request.body.int("ConsumerVehicleId"))))
        }
        api("Vehicles/GetVehicleCondition") { request ->
            val account = account(request)
            account.conditions[vehicle(account, request.body.int("ConsumerVehicleId")).int("ConsumerVehicleId")]
        }
        api("Vehicles/ListConsumerVehicleServiceRecords") { request ->
            val account = account(request)
            val id = vehicle(account, request.body.int("ConsumerVehicleId")).int("ConsumerVehicleId")
            mapOf("ConsumerVehicleId" to id, "ServiceRecords" to account.serviceRecords[id], "IsSuccess" to true, "Errors" to emptyList<String>())
        }
        api("Vehicles/UpdateConsumerVehicleServiceRecords") { request ->
            val account = account(request)
            val id = vehicle(account, request.body.int("ConsumerVehicleId")).int("ConsumerVehicleId")
            val records = account.serviceRecords.getValue(id)
            request.body.getAsJsonArray("ServiceRecords").map { it.asJsonObject }.forEach { record ->
                records.removeAll { it.asJsonObject.int("ServiceElementTypeId") == record.int("ServiceElementTypeId") }
                records.add(record)
            }
            success()
        }
        api("Vehicles/ListVehicleServiceElements") { request ->
            val account = account(request)
            val id = vehicle(account, request.body.int("ConsumerVehicleId")).int("ConsumerVehicleId")
            val odometer = vehicle(account, id).int("OdometerReading")
            // The account's DistanceFormat: 1 km, 2 miles (the app's "mi")
            val unit = if (account.profile.int("DistanceFormat") == 2) "mi" else "km"
            data.getAsJsonArray("serviceTypes").map { it.asJsonObject }.map { type ->
                val record = account.serviceRecords.getValue(id).map { it.asJsonObject }
                    .firstOrNull { it.int("ServiceElementTypeId") == type.int("ServiceElementTypeId") }
                val interval = type.int("MilesInterval")
                val since = if (record == null) 0 else (odometer - record.int("OdometerReading")).coerceAtLeast(0)
                val toNext = (interval - since).coerceAtLeast(0)
                mapOf("DaysSinceLastService" to 0, "IntervalDescription" to "$interval $unit", "LastService" to (record?.str("DateServiced") ?: ""),
                    "MilesInterval" to interval, "MilesPercentToNextService" to if (interval == 0) 0 else since * 100 / interval,
                    "MilesSinceLastService" to since, "MilesToNextService" to toNext, "NextConsumerAppointment" to "",
                    "NextConsumerBookingId" to 0, "ServiceElementDescription" to type.str("Description"),
                    "ServiceElementTypeId" to type.int("ServiceElementTypeId"), "MilesSinceLastServiceForDisplay" to "$since $unit",
                    "MilesToNextServiceForDisplay" to "$toNext $unit", "MilesIntervalForDisplay" to "$interval $unit")
            }
        }
        api("Bookings/GetServiceElementTypes") { data.get("serviceTypes") }
        api("Vehicles/GetVehicleMakes") { data.getAsJsonArray("makes").map { make -> make.asJsonObject.let { mapOf("IdMake" to it.get("IdMake"), "Name" to it.get("Name")) } } }
        api("Vehicles/GetVehicleMakeYears") { request -> make(request.body.int("MakeId")).get("Years") }
        api("Vehicles/GetVehicleModels") { request ->
            val make = make(request.body.int("MakeId"))
            make.getAsJsonArray("Models").map { it.asJsonObject }.filter { model -> model.getAsJsonArray("Years").any { it.asInt == request.body.int("Year") } }
                .map { mapOf("IdModel" to it.get("IdModel"), "Name" to it.get("Name"), "IdMakeGroup" to make.get("IdMake"), "Make" to make.get("Name")) }
        }
        route(API + "Vehicles/LogBackgroundReading") { request ->
            if (!tokens.containsKey(request.bearer)) Reply(401, "")
            else {
                // SerialNumber is the tool's own: the vehicle keeps the serial that was scanned
                Reply(200, account(request).vehicles.any { it.str("VIN") == request.body.str("VIN") }.toString())
            }
        }
    }

    private fun make(id: Int) = data.getAsJsonArray("makes").map { it.asJsonObject }.firstOrNull { it.int("IdMake") == id }
        ?: throw Refusal(400, "Unknown make")

    // ---------------------------------------------------------------- bookings

    private fun location(id: Int) = data.getAsJsonArray("locations").map { it.asJsonObject }
        .firstOrNull { it.int("BookingLocationId") == id } ?: throw Refusal(400, "Unknown location")

    /** Free times of [locationId] on a day: its opening hours less the account-wide bookings there. */
    private fun freeTimes(locationId: Int, year: Int, month: Int, day: Int): List<String> {
        val calendar = Calendar.getInstance().apply { clear(); set(year, month - 1, day) }
        val hours = location(locationId).getAsJsonArray("OpeningHours")[calendar.get(Calendar.DAY_OF_WEEK) - 1].asJsonArray
        if (hours.size() < 2) return emptyList()
        val taken = accounts.values.flatMap { it.bookings }.filter { it.int("BookingLocationId") == locationId }
            .map { it.str("Appointment") }.toSet()
        return (hours[0].asInt until hours[1].asInt).map { "%02d:00".format(it) }
            .filter { "%04d-%02d-%02dT%s:00".format(year, month, day, it) !in taken }
    }

    private fun bookingRoutes() {
        api("Bookings/GetBookingLocations") { data.getAsJsonArray("locations").map { it.asJsonObject.let { l -> mapOf("Description" to l.get("Description"), "BookingLocationId" to l.get("BookingLocationId")) } } }
        api("Bookings/GetBookingTypes") { data.get("bookingTypes") }
        api("Bookings/GetBookingDays") { request ->
            val month = request.body.int("DateMonth")
            val year = request.body.int("DateYear")
            val days = Calendar.getInstance().apply { clear(); set(year, month - 1, 1) }.getActualMaximum(Calendar.DAY_OF_MONTH)
            // Days from DateDay on, and none before today (dates as yyyy-MM-dd compare as text)
            val today = "%tF".format(Calendar.getInstance())
            mapOf("Month" to month, "Year" to year, "Availability" to (1..days).map { day ->
                mapOf("Day" to day, "IsAvailable" to (day >= request.body.int("DateDay") && "%04d-%02d-%02d".format(year, month, day) >= today &&
                    freeTimes(request.body.int("LocationId"), year, month, day).isNotEmpty()))
            })
        }
        api("Bookings/GetBookingTimes") { request ->
            freeTimes(request.body.int("LocationId"), request.body.int("DateYear"), request.body.int("DateMonth"), request.body.int("DateDay"))
                .map { mapOf("Time" to it) }
        }
        api("Bookings/SaveBooking") { request -> saveBooking(request, null) }
        api("Bookings/RescheduleBooking") { request -> saveBooking(request, request.body.int("ConsumerBookingId")) }
        api("Bookings/GetBookings") { request -> account(request).bookings.map { booking -> BOOKING_FIELDS.associateWith { booking.get(it) } } }
        api("Bookings/DeleteBooking") { request ->
            success(account(request).bookings.removeIf { it.int("ConsumerBookingId") == request.body.int("ConsumerBookingId") })
        }
    }

    private fun saveBooking(request: Request, existing: Int?): Any {
        val account = account(request)
        val body = request.body
        val vehicle = vehicle(account, body.int("ConsumerVehicleId"))
        val location = location(body.int("BookingLocationId"))
        val type = data.getAsJsonArray("bookingTypes").map { it.asJsonObject }
            .firstOrNull { it.int("BookingTypeId") == body.int("BookingTypeId") } ?: throw Refusal(400, "Unknown booking type")
        val old = existing?.let { id -> account.bookings.firstOrNull { it.int("ConsumerBookingId") == id } ?: throw Refusal(400, "Unknown booking") }
        old?.let { account.bookings.remove(it) }
        val time = "%02d:%02d".format(body.int("AppointmentDateHour"), body.int("AppointmentDateMinute"))
        if (time !in freeTimes(location.int("BookingLocationId"), body.int("AppointmentDateYear"), body.int("AppointmentDateMonth"), body.int("AppointmentDateDay"))) {
            old?.let { account.bookings.add(it) }
            return mapOf("IsSuccess" to false, "Success" to false, "Error" to "TimeNotAvailable", "BookingId" to "")
        }
        val id = old?.int("ConsumerBookingId") ?: nextId()
        account.bookings.add(JsonObject().apply {
            addProperty("ConsumerBookingId", id)
            addProperty("Appointment", "%04d-%02d-%02dT%s:00".format(body.int("AppointmentDateYear"), body.int("AppointmentDateMonth"), body.int("AppointmentDateDay"), time))
            addProperty("BookingType", type.str("Description"))
            addProperty("BookingLocation", location.str("Description"))
            addProperty("BookingLocationId", location.int("BookingLocationId"))
            addProperty("Branch", location.str("Branch"))
            addProperty("BookingStatus", 1)
            addProperty("ConsumerVehicleId", vehicle.int("ConsumerVehicleId"))
            addProperty("Comments", body.str("Comments"))
            add("ServiceElementsSelected", body.get("ServiceElementsSelected") ?: JsonArray())
        })
        return mapOf("IsSuccess" to true, "Success" to true, "Error" to "", "BookingId" to id.toString())
    }

    // ---------------------------------------------------------------- rewards

    private fun rewardRoutes() {
        api("Account/GetAvailablePoints") { request -> mapOf("Points" to account(request).points, "MaxPoints" to data.get("maxPoints"), "IsSuccess" to true) }
        api("Account/ListQualifyingRewards") { request ->
            val points = account(request).points
            mapOf("Rewards" to data.getAsJsonArray("rewards").filter { it.asJsonObject.int("PointsRequired") <= points }, "IsSuccess" to true)
        }
        api("Rewards/Challenges") { request ->
            val account = account(request)
            val all = data.getAsJsonArray("challenges").map { it.asJsonObject.deepCopy().apply { addProperty("Ongoing", int("ChallengeId") in account.ongoingChallenges) } }
            mapOf("All" to all, "Ongoing" to all.filter { it.bool("Ongoing") }, "IsSuccess" to true)
        }
        api("Rewards/StartChallenge") { request ->
            val id = request.path.substringAfterLast('/').toInt()
            val challenge = data.getAsJsonArray("challenges").map { it.asJsonObject }.firstOrNull { it.int("ChallengeId") == id }
                ?: throw Refusal(400, "Unknown challenge")
            success(account(request).ongoingChallenges.add(challenge.int("ChallengeId")))
        }
        api("Rewards/Coupons") { mapOf("Items" to data.get("coupons"), "IsSuccess" to true) }
        api("Account/ListPointTransactionHistory") { request -> mapOf("History" to account(request).history, "IsSuccess" to true) }
    }

    fun success(ok: Boolean = true) = mapOf("IsSuccess" to ok)

    companion object {
        const val API = "/gateway/api-router/v1/Angel/"
        private val PROFILE_INTS = listOf("DOB_Day", "DOB_Month", "DOB_Year", "CountryId", "LanguageId", "DateFormat", "TimeFormat", "DistanceFormat")
        private val PROFILE_STRINGS = listOf("AddressLine1", "AddressLine2", "City", "Postcode", "Country", "TimeZone")
        private val PROFILE_FLAGS = listOf("AllowContactSMS", "AllowContactEmail", "AllowContactCall")
        private val VEHICLE_STRINGS = listOf("VehicleName", "PlateNumber", "Image", "DateLastHealth", "DateLastHealthReviewed", "LastOdo", "LastFuel",
            "Make", "Model", "Colour", "Nickname", "ScannedSerialNumber", "OdometerForDisplay", "BatteryForDisplay")
        private val VEHICLE_INTS = listOf("MakeId", "ModelId", "Year", "OdometerReading", "VehicleHealthStatusId", "DiagnoticsState")
        private val VEHICLE_FLAGS = listOf("DiagnosticsOdometerEnabled", "EnableOdometerEdit", "EnableVINEdit", "HealthCheckRequired",
            "ShowMakeReadOnly", "ShowModelReadOnly", "ShowYearReadOnly")
        private val VEHICLE_SUMMARY = listOf("ConsumerVehicleId", "VehicleName", "ScannedSerialNumber", "PlateNumber")
        private val BOOKING_FIELDS = listOf("ConsumerBookingId", "Appointment", "BookingType", "BookingLocation", "Branch", "BookingStatus", "ConsumerVehicleId", "Comments")
    }
}

fun JsonObject.str(key: String): String = get(key)?.takeUnless { it is JsonNull }?.asString ?: ""
fun JsonObject.int(key: String): Int = get(key)?.takeUnless { it is JsonNull || (it.isJsonPrimitive && it.asString.isEmpty()) }?.asInt ?: 0
fun JsonObject.bool(key: String): Boolean = get(key)?.takeUnless { it is JsonNull }?.asBoolean ?: false
fun JsonArray.onEach(action: (JsonElement) -> Unit): JsonArray = apply { forEach(action) }
