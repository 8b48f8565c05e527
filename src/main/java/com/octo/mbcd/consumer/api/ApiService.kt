/*
 * Declares the HTTP interface for the consumer backend's account, vehicle, message, rewards and
 * booking endpoints, each a POST with a JSON body, plus a companion that builds one shared
 * instance. create() builds, on its first call, an OkHttp client with timeouts and one
 * interceptor, wraps it in Retrofit with a Gson converter, and caches the result in apiService.
 * Every call passes through that interceptor, which waits on shared flags, sets the stored bearer
 * token, and replaces the body's "Token" field with the stored email before sending. On a 401 or
 * 403 it can sign in again with the stored password, save the new token and resend once. The flags
 * isRequesting and isRefreshing and the counter attempt are shared by every call made through the
 * instance.
 */
package com.octo.mbcd.consumer.api

import app.attrs.AuthConfig
import app.ble.Logger
import app.datetime.ConsumerPreferences
import app.datetime.TextFormatter
import androidx.lifecycle.asFlow
import com.octo.mbcd.consumer.api.requestobject.BookingLocationRequest
import com.octo.mbcd.consumer.api.requestobject.BookingTimeRequest
import com.octo.mbcd.consumer.api.requestobject.BookingTypeRequest
import com.octo.mbcd.consumer.api.requestobject.BookingsRequest
import com.octo.mbcd.consumer.api.requestobject.ChangePasswordRequest
import com.octo.mbcd.consumer.api.requestobject.CommonRequest
import com.octo.mbcd.consumer.api.requestobject.CommonResponse
import com.octo.mbcd.consumer.api.requestobject.DeleteBookingRequest
import com.octo.mbcd.consumer.api.requestobject.DeleteVehicleDetailRequest
import com.octo.mbcd.consumer.api.requestobject.FailRequest
import com.octo.mbcd.consumer.api.requestobject.GetBookingDaysRequest
import com.octo.mbcd.consumer.api.requestobject.GetMessageRequest
import com.octo.mbcd.consumer.api.requestobject.LogBackgroundReadingRequest
import com.octo.mbcd.consumer.api.requestobject.LoginRequest
import com.octo.mbcd.consumer.api.requestobject.ManuallyCreateVehicleRequest
import com.octo.mbcd.consumer.api.requestobject.ManuallyCreateVehicleResponse
import com.octo.mbcd.consumer.api.requestobject.MarkMessageRequest
import com.octo.mbcd.consumer.api.requestobject.ProfileRequest
import com.octo.mbcd.consumer.api.requestobject.RecordFMCRequest
import com.octo.mbcd.consumer.api.requestobject.RecordTermsOfUseRequest
import com.octo.mbcd.consumer.api.requestobject.RegisterAccountRequest
import com.octo.mbcd.consumer.api.requestobject.ResetPasswordRequest
import com.octo.mbcd.consumer.api.requestobject.SaveBookingRequest
import com.octo.mbcd.consumer.api.requestobject.SetPhoneNumberRequest
import com.octo.mbcd.consumer.api.requestobject.UpdateProfileRequest
import com.octo.mbcd.consumer.api.requestobject.UpdateVehicleDetailRequest
import com.octo.mbcd.consumer.api.requestobject.UpdateVehicleServiceRecordsRequest
import com.octo.mbcd.consumer.api.requestobject.UploadProfilePhotoRequest
import com.octo.mbcd.consumer.api.requestobject.UploadVehiclePhotoRequest
import com.octo.mbcd.consumer.api.requestobject.VehicleDetailRequest
import com.octo.mbcd.consumer.api.requestobject.VehicleMakeRequest
import com.octo.mbcd.consumer.api.requestobject.VehicleMakeYearsRequest
import com.octo.mbcd.consumer.api.requestobject.VehicleModelsRequest
import com.octo.mbcd.consumer.api.requestobject.VehiclesRequest
import com.octo.mbcd.consumer.core.MBCDApplication
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService
import com.octo.mbcd.consumer.model.BookingLocationResponse
import com.octo.mbcd.consumer.model.BookingTimeResponse
import com.octo.mbcd.consumer.model.BookingTypeResponse
import com.octo.mbcd.consumer.model.BookingsResponse
import com.octo.mbcd.consumer.model.DeleteBookingResponse
import com.octo.mbcd.consumer.model.DeleteVehicleDetailResponse
import com.octo.mbcd.consumer.model.GetBookingResponse
import com.octo.mbcd.consumer.model.GetDealerContactResponse
import com.octo.mbcd.consumer.model.GetLanguageResponse
import com.octo.mbcd.consumer.model.GetMessageResponse
import com.octo.mbcd.consumer.model.GetPointsResponse
import com.octo.mbcd.consumer.model.GetRewardsChallengesResponse
import com.octo.mbcd.consumer.model.GetRewardsCouponsResponse
import com.octo.mbcd.consumer.model.GetRewardsHistoryResponse
import com.octo.mbcd.consumer.model.GetRewardsResponse
import com.octo.mbcd.consumer.model.GetServiceTypeResponse
import com.octo.mbcd.consumer.model.GetTermsAndConditionsResponse
import com.octo.mbcd.consumer.model.GetVehicleConditionResponse
import com.octo.mbcd.consumer.model.GetVehicleServicesResponse
import com.octo.mbcd.consumer.model.LoginResponse
import com.octo.mbcd.consumer.model.ProfileResponse
import com.octo.mbcd.consumer.model.RegisterAccountResponse
import com.octo.mbcd.consumer.model.SaveBookingResponse
import com.octo.mbcd.consumer.model.UpdateProfileResponse
import com.octo.mbcd.consumer.model.UpdateVehicleDetailResponse
import com.octo.mbcd.consumer.model.ValidateResponse
import com.octo.mbcd.consumer.model.VehicleDetailResponse
import com.octo.mbcd.consumer.model.VehicleMakeResponse
import com.octo.mbcd.consumer.model.VehicleModelsResponse
import com.octo.mbcd.consumer.model.VehicleResponse
import com.octo.mbcd.consumer.model.VehicleServiceRecordsResponse
import com.octo.mbcd.consumer.roomdatabase.RoomDataBase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import okhttp3.internal.platform.Platform
import okio.Buffer
import org.json.JSONObject
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import java.util.concurrent.TimeUnit

/**
 * Each method is a suspend function whose return type Gson decodes from the JSON response; methods
 * returning ResponseBody or Response<Void> skip that decoding and leave status and bytes to the
 * caller.
 */
interface ApiService {

    /**
     * The avoid-refresh header defaults to "0", so a 401/403 here still lets the interceptor sign
     * in again; a caller passing "1" gets the failure back untouched.
     */
    @POST("v1/Angel/Account/Register")
    suspend fun registerAccountApi(
        @Header(AVOID_REFRESH_HEADER) avoidRefresh: String = "0",
        @Body request: RegisterAccountRequest): RegisterAccountResponse

    /**
     * Has no avoid-refresh parameter, so the header is absent, the interceptor's check against "1"
     * passes, and a 401/403 is still eligible for re-sign-in.
     */
    @POST("v1/Angel/Account/Connect")
    suspend fun loginApi(@Body request: LoginRequest): LoginResponse

    @POST("v1/Angel/Account/Validate")
    suspend fun validateToken(@Header(AVOID_REFRESH_HEADER) avoidRefresh: String = "0",
                              @Body request: CommonRequest): ValidateResponse

    @POST("v1/Angel/Account/DownloadProfile")
    suspend fun getProfile(@Header(AVOID_REFRESH_HEADER) avoidRefresh: String = "0",
                           @Body request: ProfileRequest): ProfileResponse

    @POST("v1/Angel/Account/UpdateProfile")
    suspend fun updateProfileApi(@Header(AVOID_REFRESH_HEADER) avoidRefresh: String = "0",
                                 @Body request: UpdateProfileRequest): UpdateProfileResponse

    /**
     * Supplies its own User-Agent header and expects the response body to be a bare JSON boolean.
     */
    @POST("v1/Angel/Vehicles/LogBackgroundReading")
    suspend fun logBackgroundReading(
        @Header("User-Agent") userAgent: String,
        @Body request: LogBackgroundReadingRequest): Boolean

    @POST("v1/Angel/Account/ThisWillFail")
    suspend fun getFail(@Body request: FailRequest): String

    /**
     * Returns the raw body, so the caller reads the bytes and must close it; no Gson decoding
     * takes place.
     */
    @POST("v1/Angel/Account/DownloadConsumerProfileImage")
    suspend fun getProfilePhoto(@Body request: CommonRequest): ResponseBody

    @POST("v1/Angel/Account/DeleteConsumerAccount")
    suspend fun deleteConsumerAccount(@Body request: CommonRequest): ResponseBody

    @POST("v1/Angel/Account/ListAvailableLanguages")
    suspend fun getLanguages(@Header(AVOID_REFRESH_HEADER) avoidRefresh: String = "0",
                             @Body request: CommonRequest): GetLanguageResponse

    @POST("v1/Angel/Account/DownloadTermsAndConditions")
    suspend fun getTermsAndConditions(@Header(AVOID_REFRESH_HEADER) avoidRefresh: String = "0",
                                      @Body request: CommonRequest): GetTermsAndConditionsResponse

    @POST("v1/Angel/Account/SetConsumerPhone")
    suspend fun setPhoneNumberApi(@Header(AVOID_REFRESH_HEADER) avoidRefresh: String = "0",
                                  @Body request: SetPhoneNumberRequest): CommonResponse

    @POST("v1/Angel/Vehicles/ListVehicleServiceElements")
    suspend fun getVehicleServices(@Body request: VehicleDetailRequest): GetVehicleServicesResponse

    @POST("v1/Angel/Bookings/GetServiceElementTypes")
    suspend fun getsServiceType(@Body request: CommonRequest): GetServiceTypeResponse

    @POST("v1/Angel/Account/GetDealerContactDetails")
    suspend fun getDealerContact(@Body request: CommonRequest): GetDealerContactResponse

    @POST("v1/Angel/Messages/GetMessages")
    suspend fun getMessages(@Body request: GetMessageRequest): GetMessageResponse

    @POST("v1/Angel/Messages/MarkAsRead")
    suspend fun markMessageAsRead(@Body request: MarkMessageRequest): CommonResponse

    @POST("v1/Angel/Account/RecordTermsAndConditions")
    suspend fun setTermsAndConditions(@Header(AVOID_REFRESH_HEADER) avoidRefresh: String = "0",
                                      @Body request: RecordTermsOfUseRequest): CommonResponse

    /**
     * Unlike the other header defaults this one is "1", so an auth failure on this call is
     * returned as is and never triggers re-sign-in.
     */
    @POST("v1/Angel/Account/RecordFirebaseMessagingToken")
    suspend fun recordFbToken(@Header(AVOID_REFRESH_HEADER) avoidRefresh: String = "1",
                              @Body request: RecordFMCRequest): CommonResponse

    @POST("v1/Angel/Vehicles/UpdateVehicleDetails")
    suspend fun updateVehicleDetailApi(@Body request: UpdateVehicleDetailRequest): UpdateVehicleDetailResponse

    @POST("v1/Angel/Vehicles/UploadVehiclePhoto")
    suspend fun uploadVehiclePhoto(@Body request: UploadVehiclePhotoRequest): CommonResponse

    @POST("v1/Angel/Account/UploadConsumerProfileImage")
    suspend fun uploadProfilePhoto(@Body request: UploadProfilePhotoRequest): CommonResponse

    @POST("v1/Angel/Vehicles/DeleteVehicleDetails")
    suspend fun deleteVehicleDetailApi(@Body request: DeleteVehicleDetailRequest): DeleteVehicleDetailResponse

    @POST("v1/Angel/Account/ListQualifyingRewards")
    suspend fun getRewards(@Body request: CommonRequest): GetRewardsResponse

    @POST("v1/Angel/Rewards/Challenges")
    suspend fun getRewardChallenges(@Body request: CommonRequest): GetRewardsChallengesResponse

    @POST("v1/Angel/Rewards/Coupons")
    suspend fun getRewardCoupons(@Body request: CommonRequest): GetRewardsCouponsResponse

    @POST("v1/Angel/Account/ListPointTransactionHistory")
    suspend fun getRewardHistory(@Body request: CommonRequest): GetRewardsHistoryResponse

    /**
     * challengeId fills the path segment, e.g. "42" posts to .../StartChallenge/42; Retrofit
     * URL-encodes path values by default.
     */
    @POST("v1/Angel/Rewards/StartChallenge/{challengeId}")
    suspend fun startChallenge(@Path("challengeId") challengeId: String, @Body request: CommonRequest): CommonResponse

    @POST("v1/Angel/Account/GetAvailablePoints")
    suspend fun getPoints(@Body request: CommonRequest): GetPointsResponse

    /**
     * Methods returning List expect the response to be a JSON array rather than an object.
     */
    @POST("v1/Angel/Vehicles/GetVehicleModels")
    suspend fun vehicleModelsApi(@Body request: VehicleModelsRequest): List<VehicleModelsResponse>

    /**
     * Decodes a JSON array of integers, one per available year.
     */
    @POST("v1/Angel/Vehicles/GetVehicleMakeYears")
    suspend fun vehicleMakeYearApi(@Body request: VehicleMakeYearsRequest): List<Int>

    @POST("v1/Angel/Vehicles/GetVehicleMakes")
    suspend fun vehicleMakeApi(@Body request: VehicleMakeRequest): List<VehicleMakeResponse>

    @POST("v1/Angel/Vehicles/ManuallyCreateVehicle")
    suspend fun manuallyCreateVehicle(@Body request: ManuallyCreateVehicleRequest): ManuallyCreateVehicleResponse

    @POST("v1/Angel/Vehicles/GetVehicleDetail")
    suspend fun getVehicleDetailApi(@Body request: VehicleDetailRequest): VehicleDetailResponse

    @POST("v1/Angel/Vehicles/GetVehicleCondition")
    suspend fun getVehicleCondition(@Body request: VehicleDetailRequest): GetVehicleConditionResponse

    @POST("v1/Angel/Vehicles/ListConsumerVehicleServiceRecords")
    suspend fun getVehicleServiceRecordsApi(@Body request: VehicleDetailRequest): VehicleServiceRecordsResponse

    @POST("v1/Angel/Vehicles/UpdateConsumerVehicleServiceRecords")
    suspend fun updateVehicleServiceRecordsApi(@Body request: UpdateVehicleServiceRecordsRequest): CommonResponse

    @POST("v1/Angel/Vehicles/GetVehicles")
    suspend fun getVehiclesApi(@Body request: VehiclesRequest): VehicleResponse

    /**
     * With Response<Void> Retrofit does not throw on a non-2xx status, so the caller must check
     * the status code itself.
     */
    @POST("v1/Angel/Account/SendPasswordResetEmail")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): Response<Void>

    @POST("v1/Angel/Account/ChangePassword")
    suspend fun changePasswordApi(@Header(AVOID_REFRESH_HEADER) avoidRefresh: String = "0",
                                  @Body request: ChangePasswordRequest): Response<Void>

    @POST("v1/Angel/Bookings/GetBookingLocations")
    suspend fun getBookingLocationApi(@Body request: BookingLocationRequest): List<BookingLocationResponse>

    @POST("v1/Angel/Bookings/GetBookingTimes")
    suspend fun getBookingTimeApi(@Body request: BookingTimeRequest): List<BookingTimeResponse>

    @POST("v1/Angel/Bookings/GetBookingTypes")
    suspend fun getBookingTypeApi(@Body request: BookingTypeRequest): List<BookingTypeResponse>

    @POST("v1/Angel/Bookings/SaveBooking")
    suspend fun saveBookingApi(@Body request: SaveBookingRequest): SaveBookingResponse

    /**
     * Reuses the save-booking request and response types; only the endpoint differs.
     */
    @POST("v1/Angel/Bookings/RescheduleBooking")
    suspend fun rescheduleBookingApi(@Body request: SaveBookingRequest): SaveBookingResponse

    @POST("v1/Angel/Bookings/GetBookings")
    suspend fun getBookingsApi(@Body request: BookingsRequest): BookingsResponse

    @POST("v1/Angel/Bookings/GetBookingDays")
    suspend fun getBookingDays(@Body request: GetBookingDaysRequest): GetBookingResponse

    @POST("v1/Angel/Bookings/DeleteBooking")
    suspend fun deleteBookingApi(@Body request: DeleteBookingRequest): DeleteBookingResponse


    /**
     * Holds the cached instance and the state shared by every intercepted request.
     */
    companion object Factory {
        // A value of "1" skips the token refresh on 401/403 responses
        const val AVOID_REFRESH_HEADER = "Avoid-Refresh-Token"
        /**
         * Null until the first create() call, which fills it; later calls return it without
         * building a new client.
         */
        var apiService: ApiService? = null
        /**
         * Set to true by the interceptor whenever it has to wait for one of the flags below;
         * nothing in this file sets it back to false.
         */
        var isAndroidBugged: Boolean = false
        /**
         * True while a request is inside the interceptor; claimed through tryStartRequest and
         * cleared on every return and exception path. Volatile so waiting threads see the change.
         */
        @Volatile var isRequesting: Boolean = false
        /**
         * True while a re-sign-in is running; a request that has claimed isRequesting waits for it
         * to clear before sending.
         */
        @Volatile var isRefreshing: Boolean = false
        /**
         * Counts re-sign-ins; refresh is tried only while it is below 3, and it is reset to 0 only
         * after a refresh that returns a token.
         */
        var attempt = 0
        /**
         * Tag passed to Logger for this file's debug and error lines.
         */
        val TAG = ApiService::class.java.simpleName

        /* Sets isRequesting when it is clear, checking and setting under one lock */
        private fun tryStartRequest(): Boolean = synchronized(this) {
            // Returns true only to the caller that flipped the flag; false means another request
            // still holds it, and the interceptor keeps calling until it wins.
            if (isRequesting) false else {
                isRequesting = true
                true
            }
        }

        /* Masks tokens, passwords and images before logging the message */
        private fun redactAndLog(message: String) {
            // The lazy ".*?" stops at the first closing quote, so in {"Token":"abc","Email":"x"}
            // only abc becomes *****, and Email is left intact.
            val tokenMask = message.replace(Regex("\"Token\":\"(.*?)\""), "\"Token\":\"*****\"")
            val passwordMask =
                tokenMask.replace(Regex("\"Password\":\"(.*?)\""), "\"Password\":\"*****\"")
            val newPasswordMask =
                passwordMask.replace(Regex("\"NewPassword\":\"(.*?)\""), "\"NewPassword\":\"*****\"")
            // This pattern has no closing quote, so it masks everything after "Bearer " up to the
            // end of that line: "Authorization: Bearer abc" becomes "Authorization: Bearer *****".
            val authMask = newPasswordMask.replace(
                Regex("Authorization: Bearer (.*)"),
                "Authorization: Bearer *****"
            )
            // Image fields are masked the same way as tokens, which also keeps large encoded
            // photos out of the log.
            val imageMask = authMask.replace(Regex("\"Image\":\"(.*?)\""), "\"Image\":\"*****\"")

            // Only the fully masked text is logged, and it goes through OkHttp's platform logger.
            Platform.get().log(imageMask)
        }

        /* Sets the bearer token and replaces the "Token" field of the JSON body */
        private fun updateToken(
            chain: Interceptor.Chain,
            email: String?,
            token: String?
        ): Request.Builder {
            // Always starts from the chain's request, so a retry after refresh rebuilds from the
            // same body and headers rather than from an earlier rewritten copy.
            val originalRequest = chain.request()
            val requestBuilder = originalRequest.newBuilder()
            // header() replaces any Authorization value already on the request instead of adding a
            // second one.
            requestBuilder.header("Authorization", "Bearer $token")

            //extract the existing body & build it to decorate
            val buffer = Buffer()
            val body = chain.request().body
            // Every method in ApiService declares a @Body, so a body is present; a request without
            // one would throw here and reach the interceptor's catch block.
            body!!.writeTo(buffer)
            val bodyString = buffer.readUtf8()
            // A body that is not a JSON object, such as a JSON array, makes this throw a
            // JSONException, which the interceptor's catch block logs and rethrows.
            val requestObject = JSONObject(bodyString)

            // Only bodies that already carry a "Token" key are changed:
            // {"Token":"x","VehicleId":5} gets the stored email in place of "x" and keeps
            // VehicleId. An empty or null email leaves the body as it was.
            if (!email.isNullOrEmpty() && requestObject.has("Token")) {
                requestObject.remove("Token")
                requestObject.put("Token", email) //add new token here
            }

            // The body is sent again as application/json built from the JSONObject, so whitespace
            // is dropped and key order may change.
            requestBuilder.post(
                requestObject.toString()
                    .toRequestBody("application/json".toMediaType())
            )
            return requestBuilder
        }

        /**
         * Returns the cached instance; the client, interceptor and Retrofit are built only when
         * apiService is still null.
         */
        fun create(): ApiService {

            if (apiService == null) {
                val httpClient = OkHttpClient.Builder()

                /**
                 * Runs one request at a time and, on a 401 or 403 response, signs in again
                 * with the stored password and retries the request with the new token
                 */
                val interceptor = object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                        Logger.debug(TAG, "Adding Interceptor")
                        // Loops until this thread claims isRequesting, so at most one request is
                        // past this point at any time across every caller of the shared client.
                        while (!tryStartRequest()) {
                            isAndroidBugged = true
                        }
                        // After claiming the request flag, also waits for any running re-sign-in
                        // to finish so the token it reads below is the newest.
                        while (isRefreshing) {
                            isAndroidBugged = true
                        }

                        //try catch here will catch ANY exception in any call
                        try {
                            Logger.debug(TAG, "start try request")
                            //get app context to obtain latest auth token and user ID
                            val APP_CONTEXT = MBCDApplication.instance
                            // With no application instance, the request is sent unchanged after
                            // the flags are cleared.
                            APP_CONTEXT?.let {
                                val email = ConsumerPreferences(it).decryptedEmail
                                var uid = ConsumerPreferences(it).userId
                                //use the latest auth token and user ID
                                val latestToken = ConsumerPreferences(it).getToken(true)

                                //build the latest request
                                val latestRequest = updateToken(chain, email, latestToken)

                                //make the call to get the response code
                                val response = chain.proceed(latestRequest.build())
                                // Refresh only on 401 or 403, while attempt is below 3 and the
                                // request does not carry the avoid-refresh header set to "1". For
                                // example, a 401 with header "0" and attempt 0 refreshes, while a
                                // 403 with header "1" is returned as is.
                                if (response != null && (response.code == 401 || response.code == 403) && attempt < 3 && chain.request()
                                        .header(AVOID_REFRESH_HEADER) != "1"
                                ) {
                                    // attempt goes up before the sign-in result is known, so a
                                    // refresh that yields no token still counts toward the limit
                                    // of 3.
                                    attempt++
                                    isRefreshing = true
                                    Logger.debug(TAG, "is refreshing")

                                    // runBlocking blocks this OkHttp thread until the stored login
                                    // row for the current email is read; asFlow().first() waits
                                    // for the first value the stored data emits.
                                    val dbInstance = RoomDataBase.getDatabase(it)
                                    val currentUser =
                                        runBlocking {
                                            dbInstance.loginDAO.getLoginByEmail(ConsumerPreferences(it).getEmail()).asFlow().first()
                                        }
                                    // A missing row or password falls back to "", and if the
                                    // decrypted password is empty no sign-in is tried and the
                                    // original 401/403 response is returned.
                                    val password = currentUser?.encryptedPassword ?: ""
                                    val decryptedPassword = TextFormatter.decrypt(password)
                                    if (decryptedPassword.isNotEmpty()) {
                                        // A blank user ID is looked up by email with a fresh
                                        // access token and saved, so later refreshes can skip this
                                        // lookup.
                                        if (uid.isBlank()) {
                                            uid = AuthConfig.getUserIdByEmail(
                                                email,
                                                AuthConfig.fetchAccessToken()
                                            )
                                            ConsumerPreferences(it).userId = uid
                                        }

                                        // Signs in with the user ID and password, then exchanges
                                        // the result for a token; a blank token skips the retry
                                        // and returns the original failed response.
                                        val token = AuthConfig.exchangeIdToken(AuthConfig.authenticate(uid, decryptedPassword))
                                        if (!token.isBlank()) {
                                            // The new token is stored in four places before the
                                            // retry: the refresh token and the token in
                                            // preferences, the encrypted session token in the
                                            // database, and the EasyDiag connection service. The
                                            // next request reads its token from preferences, so
                                            // the preferences copy matters for later calls.
                                            ConsumerPreferences(it).refreshToken = AuthConfig.refreshToken
                                            dbInstance.loginDAO.updateSessionToken(
                                                ConsumerPreferences(it).getEmail(),
                                                TextFormatter.encrypt(token)
                                            )
                                            EasyDiagConnectionService.refreshToken(
                                                it,
                                                token,
                                                email
                                            )
                                            ConsumerPreferences(it).saveToken(
                                                token,
                                                true
                                            )
                                            // Rebuilds from the original request, so the resent
                                            // body gets the same Token replacement and only the
                                            // bearer token changes.
                                            val refreshedRequest = updateToken(
                                                chain,
                                                email,
                                                token
                                            )
                                            // Flags are cleared and attempt reset before
                                            // resending, so waiting requests can go ahead once
                                            // this call returns.
                                            isRefreshing = false
                                            isRequesting = false
                                            attempt = 0
                                            // The failed response is closed to release its body
                                            // and connection before proceed is called a second
                                            // time.
                                            response.close()
                                            // The resent response is returned as is, even if it is
                                            // another 401 or 403; there is no further retry inside
                                            // this call.
                                            return chain.proceed(refreshedRequest.build())
                                        }
                                    }
                                }
                                // Reached when no refresh was tried or it did not produce a token;
                                // the first response is returned with the flags cleared.
                                isRefreshing = false
                                isRequesting = false
                                return response ?: chain.proceed(chain.request())
                            }
                            isRefreshing = false
                            isRequesting = false
                            return chain.proceed(chain.request())

                        } catch (e: Exception) {
                            Logger.error(TAG, "Exception: ${e.message}")
                            isRequesting = false
                            isRefreshing = false
                            throw e
                        }
                    }
                }
                // Allows 30 s to connect, 30 s between reads and 45 s between writes.
                // addInterceptor makes it an application interceptor, which runs once for each
                // call before OkHttp's own retries and redirects.
                val client = httpClient.readTimeout(
                    30,
                    TimeUnit.SECONDS
                ).writeTimeout(45, TimeUnit.SECONDS)
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(interceptor).build()

                // Gson turns JSON responses into the declared return types, and the relative paths
                // on each method are appended to the base URL.
                val retrofit = Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(ServerHost.resolve("https://api.service-gateway.example:56841/gateway/api-router/"))
                    .client(client)
                    .build()

                // retrofit.create makes a runtime proxy that turns each annotated method into an
                // HTTP call through the client above.
                apiService = retrofit.create(ApiService::class.java)
            }

            // apiService is set above when it was null, so the non-null assertion holds on this
            // path.
            return apiService!!
        }
    }

}
