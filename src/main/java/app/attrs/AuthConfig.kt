package app.attrs

import com.octo.mbcd.consumer.api.ServerHost
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Client of the identity service: user lookup by e-mail, the password grant (an id token and a
 * refresh token), the client-credential token, and the exchange of an id token for the token the
 * API gateway accepts. Every call blocks: callers run it off the main thread.
 */
object AuthConfig {
    private const val IDENTITY_URL = "https://identity.service-gateway.example:56841/identity/"
    const val clientId = "mbcd-consumer"

    /** The identity service's description of the last failed grant ("HPDAA0295E", "AF001" ...). */
    var errorDescription = ""

    /** Refresh token of the last successful password grant. */
    var refreshToken = ""

    /**
     * One client serves every call, so the calls share its connection pool.
     */
    private val client = OkHttpClient()

    private fun post(path: String, body: JSONObject, bearer: String? = null): JSONObject {
        val request = Request.Builder().url(ServerHost.resolve(IDENTITY_URL) + path)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
        // Only getUserIdByEmail passes a bearer; without one no Authorization header is sent.
        bearer?.let { request.header("Authorization", "Bearer $it") }
        return try {
            // An empty body is read as "{}" so it is not a parse error. A body that is not a JSON
            // object goes to the JSONException branch.
            client.newCall(request.build()).execute().use { response ->
                val reply = JSONObject(response.body?.string().orEmpty().ifBlank { "{}" })
                // Only a failure sets errorDescription, so after a success it still holds the
                // previous failure's text. Without an error_description field the HTTP code stands
                // in, e.g. "HTTP 503".
                if (!response.isSuccessful) errorDescription = reply.optString("error_description", "HTTP ${response.code}")
                reply
            }
        } catch (e: IOException) {
            // Every failure returns an empty object, so the callers' optString reads give a blank
            // string instead of throwing.
            errorDescription = e.message ?: e.toString()
            JSONObject()
        } catch (e: JSONException) {
            errorDescription = e.message ?: e.toString()
            JSONObject()
        }
    }

    /** The user id of [username] as known to the client [clientId], blank when there is none. */
    fun fetchUserId(username: String, clientId: String): String =
        post("users/search", JSONObject().put("email", username).put("client_id", clientId)).optString("userId")

    /** The user id of [email], looked up with a client-credential [token]; [dealer] looks among dealer accounts. */
    fun getUserIdByEmail(email: String?, token: String, dealer: Boolean = false): String =
        post("users/search", JSONObject().put("email", email).put("dealer", dealer), token).optString("userId")

    /** The raw reply of the password grant for [userId]. */
    fun requestToken(userId: String, password: String): String =
        post("token", JSONObject().put("grant_type", "password").put("user_id", userId).put("password", password)).toString()

    /** The API access token from a password grant's [reply], blank when the grant failed. */
    fun extractAccessToken(reply: String): String = exchangeIdToken(extractIdToken(reply))

    /** The id token of a password grant for [userId], blank when the grant failed. */
    fun authenticate(userId: String, password: String): String = extractIdToken(requestToken(userId, password))

    private fun extractIdToken(reply: String): String {
        // Throws JSONException when reply is not a JSON object; replies from requestToken always
        // are one.
        val grant = JSONObject(reply)
        // A reply without a refresh_token keeps the previous one, so a failed grant does not clear
        // it.
        refreshToken = grant.optString("refresh_token", refreshToken)
        // Blank when the grant failed, because a failed post returns an empty object.
        return grant.optString("id_token")
    }

    /** The API access token for an [idToken], blank when the token is blank or refused. */
    fun exchangeIdToken(idToken: String): String =
        if (idToken.isBlank()) "" else post("exchange", JSONObject().put("id_token", idToken)).optString("access_token")

    /** A client-credential token, for calls made before a user signs in. */
    fun fetchAccessToken(): String =
        post("token", JSONObject().put("grant_type", "client_credentials").put("client_id", clientId)).optString("access_token")
}
