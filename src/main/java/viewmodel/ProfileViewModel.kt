/*
 * Exposes profile, phone-number, photo-upload, dealer-contact and account-deletion operations to
 * the UI as LiveData, backed by ApiRepository flows and a Room database. Each public request
 * method first replaces its result MutableLiveData with a fresh instance. It then launches a
 * viewModelScope coroutine that collects the repository flow, and returns that new instance, so
 * callers must observe the returned object, not one read from the field earlier. Profile reads
 * post the cached Room row, marked isCacheData, and also the network result. Network results are
 * written back through observeProfileForSave, which reads the current row and lets persistProfile
 * choose update or insert. Flow failures go to handleError.
 */
package viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.datetime.DateUtils
import app.roomdb.RoomDataBaseImplementation
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.requestobject.CommonRequest
import com.octo.mbcd.consumer.api.requestobject.CommonResponse
import com.octo.mbcd.consumer.api.requestobject.ProfileRequest
import com.octo.mbcd.consumer.api.requestobject.SetPhoneNumberRequest
import com.octo.mbcd.consumer.api.requestobject.UploadProfilePhotoRequest
import com.octo.mbcd.consumer.model.GetDealerContactResponse
import com.octo.mbcd.consumer.model.ProfileResponse
import com.octo.mbcd.consumer.model.UpdateProfileResponse
import com.octo.mbcd.consumer.roomdatabase.entities.ProfileEntity
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

class ProfileViewModel internal constructor(
    repository: ApiRepository?, roomDataBase: RoomDataBaseImplementation?,
    schedulerProvider: SchedulerProvider?
) : BaseViewModel(
    repository, roomDataBase,
    schedulerProvider
) {
    /**
     * Receives both the cached profile and the network profile; getProfile swaps in a new instance
     * on every call.
     */
    var profileLiveData = MutableLiveData<ProfileResponse?>()
    var phoneLiveData = MutableLiveData<String>()
    var setPhoneNumberResult = MutableLiveData<CommonResponse>()
    var updateProfileResult = MutableLiveData<UpdateProfileResponse>()
    var dealerContactResult = MutableLiveData<GetDealerContactResponse>()

    /**
     * Never replaced, unlike the other results, so one observer sees the outcome of every save.
     */
    val profileSavedResult = MutableLiveData<Boolean>()

    var uploadImageResult = MutableLiveData<CommonResponse>()

    // Delete Account
    var deleteAccountResult :MutableLiveData<Boolean> = MutableLiveData<Boolean>()

    /**
     * Updates when a row already exists for the encrypted email and inserts otherwise. GlobalScope
     * is not tied to viewModelScope, so the write keeps running after the ViewModel is cleared.
     */
    private fun persistProfile(
        response: ProfileResponse?,
        encryptedEmail: String,
        existingData: ProfileEntity?
    ) {
        if (existingData != null) {
            // Update the existing row
            GlobalScope.launch(Dispatchers.Main) {
                existingData.id.let { existingId ->
                    if (existingId != null) {
                        // Copying the stored id into the response makes updateProfileData target
                        // that existing row.
                        response?.id = existingId.toLong()
                    } // Set the existing id so it's an update, not insert
                }
                val result = saveProfile(response, encryptedEmail)
                // Only a count of exactly 1 posts true; 0 or any other count posts false.
                profileSavedResult.value = (result == 1) // Update succeeded
            }
        } else {
            // Insert a new row
            GlobalScope.launch(Dispatchers.Main) {
                // Throws if roomDatabase or response is null.
                val insertResult = roomDatabase!!.insertProfileData(response!!, encryptedEmail)
                profileSavedResult.value = insertResult
            }
        }
    }

    /**
     * A non-blank cached phone is posted directly. Otherwise the profile is fetched with the
     * second argument false, and the phone is cached only when the response carries one.
     */
    private fun fetchPhoneNumber(
        profileRequest: ProfileRequest?,
        encryptedEmail: String,
        existingProfile: ProfileEntity?
    ) {
        if (existingProfile != null && !existingProfile.phone.isNullOrBlank()) {
            phoneLiveData.value = existingProfile.phone ?: ""
        } else {
            // With no request and no cached phone, phoneLiveData never receives a value.
            if (profileRequest != null) {
                viewModelScope.launch {
                    val flow = repository?.getProfileApi(profileRequest, false)
                    flow?.catch {
                        // Failure posts an empty string so the observer still gets an answer.
                        phoneLiveData.value = ""
                    }?.collect { profileResponse ->
                        if (profileResponse.phone != null) {
                            // This goes through saveProfile, which calls updateProfileData rather
                            // than insertProfileData.
                            saveProfile(profileResponse, encryptedEmail)
                        }
                        phoneLiveData.value = if (profileResponse.phone != null) profileResponse.phone!! else ""
                    }
                }
            }
        }
    }

    fun getProfile(
        lifecycleOwner: LifecycleOwner?, request: ProfileRequest?,
        email: String?, encryptedEmail: String
    ): LiveData<ProfileResponse?> {
        profileLiveData = MutableLiveData<ProfileResponse?>()
        // Only email is null-checked; the Room lookup is keyed by encryptedEmail.
        if (email != null && lifecycleOwner != null) {
            DateUtils.observeOnce(loadProfileEntity(encryptedEmail), lifecycleOwner
            ) { profileEntity -> postCachedProfile(profileEntity) }
        }
        // A null request yields cached data only.
        request?.let {
            viewModelScope.launch {
                val flow = repository?.getProfileApi(it, true)
                flow?.catch { t ->
                    handleError(t)
                }?.collect { profileResponse ->
                    lifecycleOwner?.let { owner ->
                        observeProfileForSave(owner, profileResponse, encryptedEmail)
                    }
                    // Observers can tell this network value from the cached one because only
                    // postCachedProfile sets isCacheData.
                    profileLiveData.value = profileResponse
                }
            }
        }
        return profileLiveData
    }

    fun setPhoneNumber(
        setPhoneRequest: SetPhoneNumberRequest,
        email: String
    ): LiveData<CommonResponse> {
        setPhoneNumberResult = MutableLiveData<CommonResponse>()
        viewModelScope.launch {
            val flow = repository?.setPhoneNumberApi(setPhoneRequest, false)
            flow?.catch {
                Log.d("DevTag", it.message.toString())
                handleError(it)
            }?.collect { commonResponse ->
                setPhoneNumberResult.value = commonResponse

                // The phone is stored locally only when the server reports success and email is
                // non-blank; email is used as given, not encrypted.
                if (commonResponse.isSuccess &&
                    !email.isBlank()
                ) {
                    savePhoneNumber(email, setPhoneRequest.phone)
                }
            }
        }
        return setPhoneNumberResult
    }

    fun updateProfile(
        profileResponse: ProfileResponse?, isSecured: Boolean,
        lifecycleOwner: LifecycleOwner?, encryptedEmail: String
    ): LiveData<UpdateProfileResponse> {
        updateProfileResult = MutableLiveData<UpdateProfileResponse>()
        // Sends the device's default zone id, for example "America/New_York", along with the
        // cleared request fields.
        val request = profileResponse?.toRequestClear()
        request?.timeZone = TimeZone.getDefault().id
        request?.let {
            viewModelScope.launch {
                val flow = repository?.updateProfileApi(it, isSecured)
                flow?.catch { t ->
                    Log.d("DevTag", t.message.toString())
                    handleError(t)
                }?.collect { t ->
                    updateProfileResult.value = t
                    // After a successful update, the profile is fetched again with the same token
                    // and saved. Without a lifecycleOwner this re-fetch and the local save are
                    // skipped.
                    if (t.isSuccess && lifecycleOwner != null) {
                        val profileRequest = ProfileRequest(profileResponse?.token)
                        val profileFlow = repository?.getProfileApi(profileRequest, isSecured)
                        profileFlow?.catch { t2 ->
                            handleError(t2)
                        }?.collect { profileResponse ->
                            observeProfileForSave(lifecycleOwner, profileResponse, encryptedEmail)
                        }
                    }
                }
            }
        }
        return updateProfileResult
    }

    fun uploadImage(request: UploadProfilePhotoRequest?): LiveData<CommonResponse> {
        uploadImageResult = MutableLiveData<CommonResponse>()
        request?.let {
            viewModelScope.launch {
                val flow = repository?.uploadProfileImage(it)
                flow?.catch { t ->
                    Log.d("DevTag", t.message.toString())
                    handleError(t)
                }?.collect { t ->
                    uploadImageResult.value = t
                }
            }
        }
        return uploadImageResult
    }

    /**
     * Writes email into the response before updating, so the stored row is keyed by the value
     * passed here. Throws if profileResponse or roomDatabase is null.
     */
    suspend fun saveProfile(profileResponse: ProfileResponse?, email: String?): Int {
        profileResponse?.email = email
        return roomDatabase!!.updateProfileData(profileResponse!!)
    }

    fun getDealerContact(contactRequest: CommonRequest?): LiveData<GetDealerContactResponse> {
        dealerContactResult = MutableLiveData<GetDealerContactResponse>()
        contactRequest?.let {
            viewModelScope.launch {
                val flow = repository?.getDealerContact(it)
                flow?.catch { t ->
                    Log.d("DevTag", t.message.toString())
                    handleError(t)
                }?.collect { dealerContactResponse ->
                    dealerContactResult.value = dealerContactResponse
                }
            }
        }
        return dealerContactResult
    }


    /**
     * Posts true for any emitted response, whatever its content, and false when the flow fails.
     */
    fun deleteAccount(commonRequest: CommonRequest?): LiveData<Boolean> {
        deleteAccountResult = MutableLiveData<Boolean>()
        commonRequest?.let {
            viewModelScope.launch {
                val flow = repository?.deleteAccount(it)
                flow?.catch { t ->
                    Log.d("DevTag", t.message.toString())
                    handleError(t)
                    deleteAccountResult.value = false
                }?.collect { response ->
                    deleteAccountResult.value = true
                }
            }
        }
        return deleteAccountResult
    }

    /**
     * Resolves the phone from the cache first and falls back to the network through
     * fetchPhoneNumber. If email or lifecycleOwner is null, nothing is ever posted.
     */
    fun getPhoneNumber(
        lifecycleOwner: LifecycleOwner?, profileRequest: ProfileRequest?,
        email: String?, encryptedEmail: String
    ): LiveData<String> {
        phoneLiveData = MutableLiveData<String>()
        if (email != null && lifecycleOwner != null) {
            DateUtils.observeOnce(loadProfileEntity(encryptedEmail), lifecycleOwner
            ) { existingProfile -> fetchPhoneNumber(profileRequest, encryptedEmail, existingProfile) }
        }
        return phoneLiveData
    }

    private fun postCachedProfile(profileEntity: ProfileEntity?) {
        if (profileEntity != null) {
            // Converts the Room row back into a ProfileResponse so cached and network values share
            // one LiveData type.
            val cachedResponse = profileEntity.toProfileResponse()
            cachedResponse.isCacheData = true // mark as from cache
            profileLiveData.value = cachedResponse
        }
    }

    suspend fun savePhoneNumber(email: String?, phone: String?) {
        roomDatabase!!.updatePhoneNumber(email, phone)
    }

    /**
     * Looks up the current row for encryptedEmail and passes it to persistProfile, which decides
     * between update and insert.
     */
    fun observeProfileForSave(
        owner: LifecycleOwner,
        response: ProfileResponse?,
        encryptedEmail: String
    ) {
        DateUtils.observeOnce(loadProfileEntity(encryptedEmail), owner) { existingData ->
            persistProfile(response, encryptedEmail, existingData)
        }
    }

    /**
     * Callers pass the encrypted email, which is the same value saveProfile stores into the email
     * field.
     */
    fun loadProfileEntity(email: String?): LiveData<ProfileEntity?> {
        return roomDatabase!!.getProfileData(email)
    }
}
