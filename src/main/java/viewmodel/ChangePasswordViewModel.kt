/*
 * Runs a password change through the repository's flow and turns its outcome into a
 * ChangePasswordResponse posted to LiveData. changePassword launches in viewModelScope and returns
 * the LiveData at once. The result arrives later by one of two paths: the catch block for errors
 * thrown by the flow, or the collect block for emitted responses, where codes of 400 and up count
 * as failures. Both paths parse the error body with ErrorHelper and set passwordAlreadyUsed,
 * passwordWrong or fullError from the error code.
 */
package viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import app.datetime.ErrorHelper
import app.roomdb.RoomDataBaseImplementation

import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.requestobject.ChangePasswordRequest
import com.octo.mbcd.consumer.model.ChangePasswordResponse
import com.octo.mbcd.consumer.model.ErrorResponseOpenAM

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

import retrofit2.HttpException
import retrofit2.Response

class ChangePasswordViewModel(
    repository: ApiRepository?,
    roomDatabase: RoomDataBaseImplementation?,
    errrorListener: ErrorListener?,
) : BaseViewModel(repository, roomDatabase, errrorListener) {

    private val tag: String = ChangePasswordViewModel::class.java.simpleName

    /**
     * Replaced on every changePassword call, so a LiveData returned by an earlier call never
     * receives later results.
     */
    private var responseLiveData: MutableLiveData<ChangePasswordResponse> =
        MutableLiveData<ChangePasswordResponse>()

    fun changePassword(changePasswordRequest: ChangePasswordRequest?, isReset: Boolean): LiveData<ChangePasswordResponse> {
        responseLiveData = MutableLiveData<ChangePasswordResponse>()
        // If the request or the repository is null, no API call is made and the returned LiveData
        // never gets a value.
        viewModelScope.launch {
            if (changePasswordRequest != null) {
                // viewModelScope runs on the main dispatcher, and catch and collect run in the
                // collector's context, so value can be assigned directly in both blocks.
                repository?.changePasswordApi(changePasswordRequest, isReset)
                    ?.catch { e ->
                        Log.d(tag, "onError: ${e.message}")
                        try {
                            // A failure that is not an HttpException makes this cast throw; the
                            // outer catch then passes the original error to handleError, and the
                            // LiveData gets no value.
                            val retrofitError = (e as HttpException).response() //retrofit error object
                            // string() consumes the body, so it can be read only once.
                            val errorString: String? = retrofitError?.errorBody()?.string() //convert error object to string
                            val errorResponse: ErrorResponseOpenAM? =
                                errorString?.let {
                                    ErrorHelper.parseErrorResponseOpenAM(it)
                                }
                            val errorCode = errorResponse?.errorCode

                            if (errorCode == 300901) {
                                var changePasswordResponse = ChangePasswordResponse()
                                changePasswordResponse.success = false
                                changePasswordResponse.passwordAlreadyUsed = true
                                responseLiveData.value = changePasswordResponse
                            } else if (errorCode == 300902) {
                                var changePasswordResponse = ChangePasswordResponse()
                                changePasswordResponse.success = false
                                changePasswordResponse.passwordWrong = true
                                responseLiveData.value = changePasswordResponse
                            } else if (errorString !== null) {
                                var changePasswordResponse = ChangePasswordResponse()
                                changePasswordResponse.success = false
                                // Flattens the JSON body into readable lines. Example:
                                // {"code":1,"message":"x"} becomes {"code":1 then a blank line
                                // then message":"x"}, then {"code: 1 ... message: "x"}, and
                                // finally code: 1, a blank line, message: x. Quotes and braces
                                // inside values are stripped too.
                                changePasswordResponse.fullError = errorString.replace(",\"", "\n\n").replace("\":", ": ").replace("\"", "").replace("{", "").replace("}", "")
                                responseLiveData.value = changePasswordResponse
                            } else {
                                // A failure with no readable body goes to the error listener
                                // instead of the LiveData, unlike the same case in collect, which
                                // posts success = false.
                                handleError(e)
                            }

                        } catch (ex: Exception) {
                            handleError(e)
                        }
                    }
                    ?.collect { response: Response<Void> ->
                        Log.d(tag, "onNext")
                        // Only codes of 400 and up count as failures; any lower code, 3xx
                        // included, posts success = true. Example: 204 gives success = true, while
                        // 409 with error code 300902 gives passwordWrong = true.
                        if (response.code() >= 400) {
                            try {
                                val errorString: String? = response.errorBody()?.string()
                                val errorResponse: ErrorResponseOpenAM? =
                                    errorString?.let {
                                        ErrorHelper.parseErrorResponseOpenAM(it)
                                    }

                                // 300901 - password already used
                                // 300902 - old password was guessed wrongly
                                val errorCode = errorResponse?.errorCode
                                if (errorCode == 300901) {
                                    var changePasswordResponse = ChangePasswordResponse()
                                    changePasswordResponse.success = false
                                    changePasswordResponse.passwordAlreadyUsed = true
                                    responseLiveData.value = changePasswordResponse
                                } else if (errorCode == 300902) {
                                    var changePasswordResponse = ChangePasswordResponse()
                                    changePasswordResponse.success = false
                                    changePasswordResponse.passwordWrong = true
                                    responseLiveData.value = changePasswordResponse
                                } else if (errorString !== null) {
                                    var changePasswordResponse = ChangePasswordResponse()
                                    changePasswordResponse.success = false
                                    changePasswordResponse.fullError = errorString.replace(",\"", "\n\n").replace("\":", ": ").replace("\"", "").replace("{", "").replace("}", "")
                                    responseLiveData.value = changePasswordResponse
                                } else {
                                    var changePasswordResponse = ChangePasswordResponse()
                                    changePasswordResponse.success = false
                                    responseLiveData.value = changePasswordResponse
                                }

                            } catch (ex: Exception) {
                                // A parsing failure still posts a plain success = false, so on
                                // this path the observer always receives a value.
                                var changePasswordResponse = ChangePasswordResponse()
                                changePasswordResponse.success = false
                                responseLiveData.value = changePasswordResponse
                            }
                        } else {
                            var changePasswordResponse = ChangePasswordResponse()
                            changePasswordResponse.success = true
                            responseLiveData.value = changePasswordResponse
                        }
                    }
           }
        }
        // Returned before the coroutine finishes; observers see a value only when one of the
        // branches above assigns it.
        return responseLiveData
    }
}
