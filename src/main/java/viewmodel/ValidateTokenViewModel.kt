/*
 * Validates a token through the repository and reports the result as LiveData. validateToken
 * launches a coroutine that collects the repository flow into a new holder and returns that
 * holder. Upstream failures become a ValidateResponse built with null and false instead of going
 * to handleError. A null request gives a LiveData that is never set.
 */
package viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.roomdb.RoomDataBaseImplementation
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.requestobject.CommonRequest
import com.octo.mbcd.consumer.model.ValidateResponse
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class ValidateTokenViewModel(repository: ApiRepository?, roomDataBase: RoomDataBaseImplementation?, schedulerProvider: SchedulerProvider?) :
    BaseViewModel(repository, roomDataBase, schedulerProvider) {
    private val TAG = ValidateTokenViewModel::class.java.simpleName
    private var validateTokenData = MutableLiveData<ValidateResponse>()

    fun validateToken(request: CommonRequest?, forceRefresh: Boolean): LiveData<ValidateResponse> {
        // Captured by the coroutine, so each call's emissions reach its own holder.
        val liveData = MutableLiveData<ValidateResponse>()
        validateTokenData = liveData
        if (request != null) {
            viewModelScope.launch {

                repository?.validateToken(request, forceRefresh)
                    ?.catch {

                        Log.d(TAG, "onError: ${it.message}")
                        // any failure is reported as an invalid token
                        liveData.value = ValidateResponse(null, false)

                    }

                    ?.collect {
                        // passing the data here
                        Log.d(TAG, "onNext")
                        liveData.value = it
                    }
            }
        }
        return validateTokenData
    }
}
