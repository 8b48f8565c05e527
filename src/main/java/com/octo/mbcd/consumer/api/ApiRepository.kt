/*
 * Wraps each ApiService call in a cold coroutine Flow that emits that call's single result, so
 * callers collect the response on their own scope while the suspend call itself runs on
 * Dispatchers.IO. Most methods only forward their request. Methods that take a refresh flag first
 * turn it into the string tokenRefresh returns and pass that string as the service call's first
 * argument. logBackgroundReadingApi is the one method with its own logic: before its flow is
 * built, it copies tool data into the request and assembles a user-agent string from fixed version
 * values, getOsVersion and the app's label. The companion helpers read only Build fields, so they
 * need no instance.
 */
package com.octo.mbcd.consumer.api

import android.content.Context
import android.os.Build
import com.galradex.nebualasdk.Data.ToolInfo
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.ResponseBody
import retrofit2.Response
import java.util.Locale

/**
 * Holds no state beyond the service. Every method returns a new flow, and nothing is sent until
 * that flow is collected. Each collection calls the service again, so collecting one flow twice
 * sends two requests. Nothing here catches an exception from a service call, so it reaches the
 * collector through the flow.
 */
class ApiRepository(private val service: ApiService) {
    /**
     * Emits the String result exactly as the service returns it, with no parsing or checking in
     * this class.
     */
    fun getFail(request: FailRequest): Flow<String> = flow {
        emit(service.getFail(request))
    }.flowOn(Dispatchers.IO)

    fun recordFbToken(request: RecordFMCRequest): Flow<CommonResponse> = flow {
        emit(service.recordFbToken(request = request))
    }.flowOn(Dispatchers.IO)

    /**
     * The refresh flag becomes "0" when true and "1" when false through tokenRefresh. Every method
     * here with a refresh parameter uses the same mapping.
     */
    fun validateToken(request: CommonRequest, refresh: Boolean): Flow<ValidateResponse> =
        flow {
            emit(service.validateToken(tokenRefresh(refresh), request))
        }.flowOn(Dispatchers.IO)

    fun getTermsAndConditions(
        request: CommonRequest,
        refresh: Boolean
    ): Flow<GetTermsAndConditionsResponse> =
        flow {
            emit(service.getTermsAndConditions(tokenRefresh(refresh), request))
        }.flowOn(Dispatchers.IO)

    fun setTermsAndConditions(
        request: RecordTermsOfUseRequest,
        refresh: Boolean
    ): Flow<CommonResponse> =
        flow {
            emit(service.setTermsAndConditions(tokenRefresh(refresh), request))
        }.flowOn(Dispatchers.IO)

    /**
     * Login takes no refresh flag, so the service gets only the request, with no token-refresh
     * string in front of it.
     */
    fun loginApi(loginRequest: LoginRequest): Flow<LoginResponse> = flow {
        emit(service.loginApi(loginRequest))
    }.flowOn(Dispatchers.IO)

    fun setPhoneNumberApi(
        setPhoneNumberRequest: SetPhoneNumberRequest,
        refresh: Boolean
    ): Flow<CommonResponse> =
        flow {
            emit(service.setPhoneNumberApi(tokenRefresh(refresh), setPhoneNumberRequest))
        }.flowOn(Dispatchers.IO)

    fun getProfileApi(profileRequest: ProfileRequest, refresh: Boolean): Flow<ProfileResponse> =
        flow {
            emit(service.getProfile(tokenRefresh(refresh), profileRequest))
        }.flowOn(Dispatchers.IO)

    /**
     * Emits the raw OkHttp body without reading it. The collector then owns the body, and OkHttp
     * requires a body to be closed once it has been read.
     */
    fun getProfileImage(request: CommonRequest): Flow<ResponseBody> = flow {
        emit(service.getProfilePhoto(request))
    }.flowOn(Dispatchers.IO)

    fun updateProfileApi(updateProfileRequest: UpdateProfileRequest, refresh: Boolean): Flow<UpdateProfileResponse> =
        flow {
            emit(service.updateProfileApi(tokenRefresh(refresh), updateProfileRequest))
        }.flowOn(Dispatchers.IO)

    fun registerAccountApi(
        registerAccountRequest: RegisterAccountRequest,
        refresh: Boolean
    ): Flow<RegisterAccountResponse> =
        flow {
            emit(service.registerAccountApi(tokenRefresh(refresh), registerAccountRequest))
        }.flowOn(Dispatchers.IO)

    /**
     * Each list lookup emits the list as the service returns it, with no sorting, filtering or
     * empty check. An empty list is emitted like any other.
     */
    fun vehicleMakeYearApi(vehicleMakeYearsRequest: VehicleMakeYearsRequest): Flow<List<Int>> =
        flow {
            emit(service.vehicleMakeYearApi(vehicleMakeYearsRequest))
        }.flowOn(Dispatchers.IO)

    fun vehicleMakeApi(vehicleMakeRequest: VehicleMakeRequest): Flow<List<VehicleMakeResponse>> =
        flow {
            emit(service.vehicleMakeApi(vehicleMakeRequest))
        }.flowOn(Dispatchers.IO)

    fun vehicleModelsApi(vehicleModelsRequest: VehicleModelsRequest): Flow<List<VehicleModelsResponse>> =
        flow {
            emit(service.vehicleModelsApi(vehicleModelsRequest))
        }.flowOn(Dispatchers.IO)

    fun getBookingTypeApi(bookingTypeRequest: BookingTypeRequest): Flow<List<BookingTypeResponse>> =
        flow {
            emit(service.getBookingTypeApi(bookingTypeRequest))
        }.flowOn(Dispatchers.IO)

    fun getBookingLocationApi(bookingLocationRequest: BookingLocationRequest): Flow<List<BookingLocationResponse>> =
        flow {
            emit(service.getBookingLocationApi(bookingLocationRequest))
        }.flowOn(Dispatchers.IO)

    fun getBookingTimeApi(bookingTimeRequest: BookingTimeRequest): Flow<List<BookingTimeResponse>> =
        flow {
            emit(service.getBookingTimeApi(bookingTimeRequest))
        }.flowOn(Dispatchers.IO)

    fun getBookingDays(request: GetBookingDaysRequest): Flow<GetBookingResponse> = flow {
        emit(service.getBookingDays(request))
    }.flowOn(Dispatchers.IO)

    fun getDealerContact(request: CommonRequest): Flow<GetDealerContactResponse> = flow {
        emit(service.getDealerContact(request))
    }.flowOn(Dispatchers.IO)

    fun saveBookingApi(saveBookingRequest: SaveBookingRequest): Flow<SaveBookingResponse> = flow {
        emit(service.saveBookingApi(saveBookingRequest))
    }.flowOn(Dispatchers.IO)

    /**
     * Unlike getLanguages below, the vehicle and booking lookups take no refresh flag and send
     * only their request object.
     */
    fun getVehiclesApi(vehiclesRequest: VehiclesRequest): Flow<VehicleResponse> = flow {
        emit(service.getVehiclesApi(vehiclesRequest))
    }.flowOn(Dispatchers.IO)

    fun getLanguages(request: CommonRequest, refresh: Boolean): Flow<GetLanguageResponse> =
        flow {
            emit(service.getLanguages(tokenRefresh(refresh), request))
        }.flowOn(Dispatchers.IO)

    fun getBookingsApi(bookingsRequest: BookingsRequest): Flow<BookingsResponse> = flow {
        emit(service.getBookingsApi(bookingsRequest))
    }.flowOn(Dispatchers.IO)

    fun getVehicleDetailApi(vehicleDetailRequest: VehicleDetailRequest): Flow<VehicleDetailResponse> =
        flow {
            emit(service.getVehicleDetailApi(vehicleDetailRequest))
        }.flowOn(Dispatchers.IO)

    fun getVehicleCondition(request: VehicleDetailRequest): Flow<GetVehicleConditionResponse> =
        flow {
            emit(service.getVehicleCondition(request))
        }.flowOn(Dispatchers.IO)

    fun getVehicleServices(request: VehicleDetailRequest): Flow<GetVehicleServicesResponse> =
        flow {
            emit(service.getVehicleServices(request))
        }.flowOn(Dispatchers.IO)

    fun updateVehicleDetailApi(updateVehicleDetailRequest: UpdateVehicleDetailRequest): Flow<UpdateVehicleDetailResponse> =
        flow {
            emit(service.updateVehicleDetailApi(updateVehicleDetailRequest))
        }.flowOn(Dispatchers.IO)

    fun getServiceType(request: CommonRequest): Flow<GetServiceTypeResponse> = flow {
        // Forwards to the service method named getsServiceType, as that name stands.
        emit(service.getsServiceType(request))
    }.flowOn(Dispatchers.IO)

    fun deleteBookingApi(deleteBookingRequest: DeleteBookingRequest): Flow<DeleteBookingResponse> =
        flow {
            emit(service.deleteBookingApi(deleteBookingRequest))
        }.flowOn(Dispatchers.IO)

    /**
     * Reuses SaveBookingRequest, so a reschedule sends the same request shape as saveBookingApi
     * but through the service's reschedule call.
     */
    fun rescheduleBookingApi(saveBookingRequest: SaveBookingRequest): Flow<SaveBookingResponse> =
        flow {
            emit(service.rescheduleBookingApi(saveBookingRequest))
        }.flowOn(Dispatchers.IO)

    /**
     * With a Retrofit Response wrapper, an HTTP error status does not throw, so the collector must
     * check isSuccessful or the code to tell success from failure.
     */
    fun changePasswordApi(changePasswordRequest: ChangePasswordRequest, refresh: Boolean): Flow<Response<Void>> =
        flow {
            emit(service.changePasswordApi(tokenRefresh(refresh), changePasswordRequest))
        }.flowOn(Dispatchers.IO)

    /**
     * Takes no refresh flag but returns the same Response wrapper as changePasswordApi, so its
     * status is checked the same way.
     */
    fun resetPasswordApi(resetPasswordRequest: ResetPasswordRequest): Flow<Response<Void>> = flow {
        emit(service.resetPassword(resetPasswordRequest))
    }.flowOn(Dispatchers.IO)

    fun getVehicleServiceRecordsApi(vehicleDetailRequest: VehicleDetailRequest): Flow<VehicleServiceRecordsResponse> =
        flow {
            emit(service.getVehicleServiceRecordsApi(vehicleDetailRequest))
        }.flowOn(Dispatchers.IO)

    fun updateVehicleServiceRecordsApi(updateVehicleServiceRecordsRequest: UpdateVehicleServiceRecordsRequest): Flow<CommonResponse> =
        flow {
            emit(service.updateVehicleServiceRecordsApi(updateVehicleServiceRecordsRequest))
        }.flowOn(Dispatchers.IO)

    fun deleteVehicleDetailApi(deleteVehicleDetailRequest: DeleteVehicleDetailRequest): Flow<DeleteVehicleDetailResponse> =
        flow {
            emit(service.deleteVehicleDetailApi(deleteVehicleDetailRequest))
        }.flowOn(Dispatchers.IO)

    fun uploadProfileImage(request: UploadProfilePhotoRequest): Flow<CommonResponse> =
        flow {
            emit(service.uploadProfilePhoto(request))
        }.flowOn(Dispatchers.IO)

    fun uploadVehiclePhoto(request: UploadVehiclePhotoRequest): Flow<CommonResponse> =
        flow {
            emit(service.uploadVehiclePhoto(request))
        }.flowOn(Dispatchers.IO)

    fun manuallyCreateVehicle(request: ManuallyCreateVehicleRequest): Flow<ManuallyCreateVehicleResponse> =
        flow {
            emit(service.manuallyCreateVehicle(request))
        }.flowOn(Dispatchers.IO)

    fun getRewards(request: CommonRequest): Flow<GetRewardsResponse> = flow {
        emit(service.getRewards(request))
    }.flowOn(Dispatchers.IO)

    fun getPoints(request: CommonRequest): Flow<GetPointsResponse> = flow {
        emit(service.getPoints(request))
    }.flowOn(Dispatchers.IO)

    fun getRewardCoupons(request: CommonRequest): Flow<GetRewardsCouponsResponse> = flow {
        emit(service.getRewardCoupons(request))
    }.flowOn(Dispatchers.IO)

    fun getRewardHistory(request: CommonRequest): Flow<GetRewardsHistoryResponse> = flow {
        emit(service.getRewardHistory(request))
    }.flowOn(Dispatchers.IO)

    fun getRewardChallenges(request: CommonRequest): Flow<GetRewardsChallengesResponse> = flow {
        emit(service.getRewardChallenges(request))
    }.flowOn(Dispatchers.IO)

    fun getMessages(request: GetMessageRequest): Flow<GetMessageResponse> = flow {
        emit(service.getMessages(request))
    }.flowOn(Dispatchers.IO)

    fun markMessage(request: MarkMessageRequest): Flow<CommonResponse> = flow {
        emit(service.markMessageAsRead(request))
    }.flowOn(Dispatchers.IO)

    /**
     * Emits the raw body rather than a parsed model, leaving any reading of the result to the
     * collector.
     */
    fun deleteAccount(request: CommonRequest): Flow<ResponseBody> = flow {
        emit(service.deleteConsumerAccount(request))
    }.flowOn(Dispatchers.IO)

    /**
     * The challenge id goes to the service as its own argument, separate from the common request.
     */
    fun startChallenge(challengeId: String, request: CommonRequest): Flow<CommonResponse> = flow {
        emit(service.startChallenge(challengeId, request))
    }.flowOn(Dispatchers.IO)

    /**
     * Unlike the other methods, everything before the return runs when the method is called, not
     * when the flow is collected. The request is therefore changed, and the user agent built, even
     * if the returned flow is never collected.
     */
    fun logBackgroundReadingApi(
        context: Context?,
        gattClient: ToolInfo?,
        logBackgroundReadingRequest: LogBackgroundReadingRequest
    ): Flow<Boolean> {
        // The environment, version name and build number are fixed literals used only in the
        // user-agent text. "prod" becomes "PROD", so the agent starts as "PROD/1.5.3".
        val environment = "prod".uppercase(Locale.getDefault())
        val versionName = "1.5.3"
        val versionCode = 61
        val osVersion = getOsVersion()
        var userAgent = "$environment/$versionName"

        // The apply block changes the caller's request object in place, and its result is
        // discarded. The if expression yields only the suffix string. With a null gattClient the
        // request keeps whatever tool fields it already had, and the suffix is empty.
        val dongleInfo = if (gattClient != null) {
            logBackgroundReadingRequest.apply {
                SerialNumber = gattClient.serialNumber
                FirmwareVersion = gattClient.firmwareVersionFormatted
                FirmwareStatus = gattClient.firmwareStatus.name
                ToolType = gattClient.toolType.name
                ToolName = gattClient.toolName
                ActivePartition = gattClient.activePartition.toString()
                // Both partition values are sent as their toString text, while the suffix below
                // shows the bit as its toInt value.
                PartitionBitValue = gattClient.activePartitionBit.toString()
            }
            " - ${gattClient.toolName} (${gattClient.firmwareVersionFormatted}; ${gattClient.firmwareStatus}; ${gattClient.activePartitionBit.toInt()})"
        } else {
            ""
        }

        // With a context, the app label and package name are added. For example, label "App" and
        // package "a.b" give "App PROD/1.5.3 (a.b; build:61; Android R 11.0)". Without a context,
        // it is "PROD/1.5.3 (build:61; Android R 11.0)".
        userAgent = if (context != null) {
            val product = context.applicationInfo.loadLabel(context.packageManager).toString()
            "$product $userAgent (${context.applicationInfo.packageName}; build:$versionCode; $osVersion)"
        } else {
            "$userAgent (build:$versionCode; $osVersion)"
        }

        val okhttpUA = "OkHttp/4.9.1"

        // The OkHttp token goes before the tool suffix. A full result looks like "App PROD/1.5.3
        // (a.b; build:61; Android R 11.0) OkHttp/4.9.1 - T1 (2.0; S; 1)", or it ends right after
        // the OkHttp token when gattClient is null.
        userAgent = "$userAgent $okhttpUA$dongleInfo"

        return flow {
            // The assembled string is passed as the service call's first argument, in the same
            // position where the other methods pass the tokenRefresh string.
            emit(service.logBackgroundReading(userAgent, logBackgroundReadingRequest))
        }.flowOn(Dispatchers.IO)
    }

    companion object {
        /**
         * Builds a readable device label from Build fields. For example, with manufacturer "maker"
         * and model "Maker M1", the model already starts with the manufacturer when case is
         * ignored, so the name is just "Maker M1". If the model were "M1", the name would be
         * "maker M1".
         */
        fun getDeviceName(): String {
            val model = Build.MODEL
            val manufacturer = Build.MANUFACTURER
            val name = if (model.startsWith(manufacturer, ignoreCase = true)) {
                model
            } else {
                "$manufacturer $model"
            }
            // Upper-cases only the first character using the root locale, so "maker M1" becomes
            // "Maker M1" and the rest is left as it was.
            val capitalizedName = name.capitalize(Locale.ROOT)
            val brand = Build.BRAND
            // The brand is appended only when it is non-blank and differs from the manufacturer
            // when case is ignored, which avoids repeating the same word.
            val brandInfo =
                if (!brand.isBlank() && !manufacturer.equals(brand, ignoreCase = true)) " - brand $brand" else ""
            val device = Build.DEVICE
            // The device is appended only when it is non-blank and differs from the model when
            // case is ignored.
            val deviceInfo =
                if (!device.isBlank() && !model.equals(device, ignoreCase = true)) " - device $device" else ""
            val product = Build.PRODUCT
            // The product is appended only when it is non-blank and differs from both the model
            // and the device. The full label then reads name, then brand, then device, then
            // product, each with its " - " prefix.
            return capitalizedName + brandInfo + deviceInfo +
                if (!product.isBlank() && !model.equals(product, ignoreCase = true) &&
                    !device.equals(product, ignoreCase = true)
                ) " - product $product" else ""
        }

        /**
         * Joins "Android", an optional codename and the release string with spaces. For example,
         * SDK R with release "11" gives "Android R 11.0", and a release such as "8.1.0" is kept as
         * it is because it already contains a dot.
         */
        fun getOsVersion(): String = listOf(
            "Android",
            when (Build.VERSION.SDK_INT) {
                // SDK levels not matched here, whether older than M or newer than S, yield null,
                // which filterNotNull drops. For example, SDK 33 with release "13" gives "Android
                // 13.0".
                Build.VERSION_CODES.M -> "Marshmallow"
                Build.VERSION_CODES.N, Build.VERSION_CODES.N_MR1 -> "Nougat"
                Build.VERSION_CODES.O, Build.VERSION_CODES.O_MR1 -> "Oreo"
                Build.VERSION_CODES.P -> "Pie"
                Build.VERSION_CODES.Q -> "Q"
                Build.VERSION_CODES.R -> "R"
                Build.VERSION_CODES.S -> "S"
                else -> null
            },
            Build.VERSION.RELEASE.let { if (!it.contains(".")) "$it.0" else it }
        ).filterNotNull().joinToString(" ")
    }

    /**
     * A true refresh flag gives "0" and a false flag gives "1". This string is what every
     * refresh-taking method passes to the service ahead of its request.
     */
    fun tokenRefresh(refresh: Boolean): String = if (refresh) "0" else "1"
}
