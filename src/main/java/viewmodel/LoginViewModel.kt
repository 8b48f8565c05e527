/*
 * Drives a login screen by running network calls and local database reads and writes for accounts,
 * biometrics and login data. Each network method makes a fresh LiveData, starts a coroutine in
 * viewModelScope that collects a repository Flow, posts each emitted value, and logs and passes
 * failures to the base class's handleError. The database methods are one-line pass-throughs to the
 * Room layer and use non-null assertions, so a missing database or argument throws
 * NullPointerException. A successful password reset joins the two halves by deleting the stored
 * account entry for that e-mail.
 */
package viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.datetime.ErrorHelper
import app.roomdb.RoomDataBaseImplementation
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.requestobject.CommonRequest
import com.octo.mbcd.consumer.api.requestobject.CommonResponse
import com.octo.mbcd.consumer.api.requestobject.RecordFMCRequest
import com.octo.mbcd.consumer.api.requestobject.ResetPasswordRequest
import com.octo.mbcd.consumer.model.GetLanguageResponse
import com.octo.mbcd.consumer.model.LoginResponse
import com.octo.mbcd.consumer.model.PasswordResetResponse
import com.octo.mbcd.consumer.roomdatabase.entities.AccountBiometricEntity
import com.octo.mbcd.consumer.roomdatabase.entities.LoginEntity
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import retrofit2.HttpException

class LoginViewModel(
    repository: ApiRepository?,
    roomDataBase: RoomDataBaseImplementation?,
    schedulerProvider: SchedulerProvider?
) : BaseViewModel(repository, roomDataBase, schedulerProvider) {

    private val tag = LoginViewModel::class.java.simpleName

    /**
     * Each network method replaces its field on every call, so only the LiveData returned by the
     * latest call receives that call's result.
     */
    private var loginLiveData: MutableLiveData<LoginResponse> = MutableLiveData()
    private var passwordResetLiveData: MutableLiveData<PasswordResetResponse> = MutableLiveData()
    private var recordFbTokenLiveData: MutableLiveData<CommonResponse> = MutableLiveData()
    private var languagesLiveData: MutableLiveData<GetLanguageResponse> = MutableLiveData()

    /**
     * A null request returns a new LiveData that is never set; value is passed to the repository
     * unchanged.
     */
    fun getLanguages(loginRequest: CommonRequest?, value: Boolean): LiveData<GetLanguageResponse> {
        languagesLiveData  = MutableLiveData()

        loginRequest?.let {
            viewModelScope.launch{
               // With no repository the flow is null and the coroutine ends without posting
               // anything.
               val flow = repository?.getLanguages(loginRequest, value)
                flow?.catch {
                    Log.d(tag, "onError: ${it.message}")
                    handleError(it)
                }?.collect {
                    Log.d(tag, "onNext")
                    languagesLiveData.postValue(it)

                }
            }
        }

        return languagesLiveData

    }


    fun onPasswordReset(request: ResetPasswordRequest?): LiveData<PasswordResetResponse> {
        passwordResetLiveData  = MutableLiveData()

        request?.let {
            viewModelScope.launch{
                // The reply is a Response<Void>, which Retrofit does not throw for: a refused reset
                // is turned into its HttpException so the catch below sees it.
                val flow = repository?.resetPasswordApi(request)?.onEach { if (!it.isSuccessful) throw HttpException(it) }
                // Only failures reach this block, either the thrown HttpException or any other
                // error from the flow.
                flow?.catch {
                    Log.d(tag, "onError: ${it.message} $it")

                    try {
                        // A non-HTTP error fails this cast, and the outer catch passes it to
                        // handleError.
                        val errorBody = (it as HttpException).response()?.errorBody()?.string()
                        val errorResponse = errorBody?.let { ErrorHelper.parseErrorResponseOpenAM(it) }
                        // these server error codes are reported as an unsuccessful reset instead of a general error
                        when (errorResponse?.errorCode) {
                            // For example, a refusal whose body parses to error code 300501 posts
                            // PasswordResetResponse(false), while code 400 or an unparseable body
                            // goes to handleError.
                            300501, 300202 -> passwordResetLiveData.postValue(PasswordResetResponse(false))
                            else -> handleError(it)
                        }
                    }catch (e: Exception){
                        handleError(it)
                    }

                }?.collect {
                    Log.d(tag, "onNext")
                    // The account entry is deleted before true is posted; a null emailAddress
                    // throws here.
                    saveEmail(request.emailAddress);
                    passwordResetLiveData.postValue(PasswordResetResponse(true))

                }
            }
        }

        return passwordResetLiveData
    }

    /**
     * Like getLanguages, a null request returns a LiveData that never receives a value.
     */
    fun recordFbToken(recordFlowRequest: RecordFMCRequest?): LiveData<CommonResponse> {
        recordFbTokenLiveData  = MutableLiveData()

        recordFlowRequest?.let {
            viewModelScope.launch{
                val flow = repository?.recordFbToken(recordFlowRequest)
                flow?.catch {
                    Log.d(tag, "onError: ${it.message}")
                    handleError(it)
                }?.collect {
                    Log.d(tag, "onNext")
                    recordFbTokenLiveData.postValue(it)

                }
            }
        }

        return recordFbTokenLiveData

    }

    // removes the stored account entry for the given e-mail address
    fun saveEmail(entity: String?) =
        roomDatabase!!.deleteAccount(entity!!)


    /**
     * Inserts the given entity; a null entity or database throws.
     */
    fun saveBiometric(accountBiometricEntity: AccountBiometricEntity?) =
        roomDatabase!!.insertAccount(accountBiometricEntity!!)

    /**
     * Returns the Boolean from insertLoginData, called from a coroutine.
     */
    suspend fun saveLogin(loginResponse: LoginResponse): Boolean =
        roomDatabase!!.insertLoginData(loginResponse)

    /**
     * The returned LiveData may hold null when no entry matches the e-mail.
     */
    fun getBiometricByEmail(email: String?): LiveData<AccountBiometricEntity?>  =
        roomDatabase!!.getAccountBiometricById(email!!)

    fun getLatestBiometric(): LiveData<AccountBiometricEntity>  =
        roomDatabase!!.getAccountBiometric()

    fun getLoginEntity(): LiveData<LoginEntity?>  =
        roomDatabase!!.loginData

    fun getLoginEntityByEmail(email: String): LiveData<LoginEntity?>  =
        roomDatabase!!.getLoginDataById(email)

    /**
     * Calls deleteLoginData, which works on the stored login data.
     */
    fun clearBiometrics() =
        roomDatabase!!.deleteLoginData()

    fun updateBiometric(accountBiometricEntity: AccountBiometricEntity?) =
        roomDatabase!!.updateAccount(accountBiometricEntity!!)

    /**
     * Returns the Int from updateLoginData; like saveLogin it must run in a coroutine.
     */
    suspend fun updateLogin(loginResponse: LoginResponse): Int =
        roomDatabase!!.updateLoginData(loginResponse)


}
