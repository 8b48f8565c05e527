/*
 * Registers an account through the repository and returns the outcome as LiveData. registerAccount
 * creates a holder, launches a coroutine collecting the repository flow into it, and returns that
 * same holder. On failure the HTTP error body is parsed; one error code is converted into a
 * RegisterAccountResponse and delivered like a success, and every other failure goes to
 * handleError. A null request returns a LiveData that never receives a value.
 */
package viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.datetime.ErrorHelper
import app.roomdb.RoomDataBaseImplementation
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.requestobject.RegisterAccountRequest
import com.octo.mbcd.consumer.model.RegisterAccountResponse
import com.octo.mbcd.consumer.model.toRegisterAccountResponse
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import retrofit2.HttpException

class SignUpViewModel(repository: ApiRepository?, roomDataBase: RoomDataBaseImplementation?, schedulerProvider: SchedulerProvider?) : BaseViewModel(repository, roomDataBase, schedulerProvider) {
    private val TAG = SignUpViewModel::class.java.simpleName
    private var registerAccountData = MutableLiveData<RegisterAccountResponse>()

    fun registerAccount(request: RegisterAccountRequest?, forceRefresh: Boolean): LiveData<RegisterAccountResponse> {
        // The coroutine writes to this local, not the field, so this call's results reach this
        // call's holder even if registerAccount runs again.
        val data = MutableLiveData<RegisterAccountResponse>()
        registerAccountData = data
        if (request != null) {
            viewModelScope.launch {
                repository?.registerAccountApi(request, forceRefresh)
                    ?.catch {
                        Log.d(TAG, "onError: ${it.message}")
                        try {

                            // A non-HTTP throwable fails this cast with ClassCastException, which
                            // the surrounding try sends to handleError; a missing or unparsable
                            // body also ends in handleError.
                            val message = (it as HttpException).response()?.errorBody()?.string()
                            val errorBase = message?.let { body -> ErrorHelper.parseErrorResponseOpenAM(body) }
                            if(errorBase!=null) {
                                // this error code still carries a usable registration response
                                if (errorBase.errorCode == 300501) {
                                    val response: RegisterAccountResponse = errorBase.toRegisterAccountResponse();
                                    data.value = response
                                } else
                                    handleError(it)
                            }else{
                                handleError(it)
                            }
                        }catch (e:Exception){
                            handleError(it)
                        }
                    }
                    ?.collect {
                        // passing the data here
                        Log.d(TAG, "onNext")
                        data.value = it
                    }
            }
        }

        // Same object as data, since the field was assigned just above.
        return registerAccountData
    }
}
