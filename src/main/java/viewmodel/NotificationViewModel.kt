/*
 * Exposes two repository calls, marking a message and fetching messages, as LiveData. Each call
 * swaps in a new MutableLiveData, launches a coroutine in viewModelScope that collects the
 * repository's flow, and writes each emitted value to that holder. Upstream failures are logged
 * and passed to handleError, and the holder gets no value. If the repository or its flow is null,
 * the coroutine does nothing and the returned LiveData stays empty.
 */
package viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.roomdb.RoomDataBaseImplementation
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.requestobject.CommonResponse
import com.octo.mbcd.consumer.api.requestobject.GetMessageRequest
import com.octo.mbcd.consumer.api.requestobject.MarkMessageRequest
import com.octo.mbcd.consumer.model.MessageItem
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class NotificationViewModel(repository: ApiRepository?, roomDataBase: RoomDataBaseImplementation?, schedulerProvider: ErrorListener?) : BaseViewModel(repository, roomDataBase, schedulerProvider) {
    private val TAG = NotificationViewModel::class.java.simpleName
    private var messagesData = MutableLiveData<List<MessageItem>>()
    private var markMessageData = MutableLiveData<CommonResponse>()

    fun markMessage(request: MarkMessageRequest): LiveData<CommonResponse> {
        // A fresh holder per call, so observers of the returned LiveData never see a value stored
        // by an earlier call.
        markMessageData = MutableLiveData<CommonResponse>()
        viewModelScope.launch {

            repository?.let {
                it.markMessage(request)
                    ?.catch {
                        Log.d(TAG, "onError: ${it.message}")
                        handleError(it)
                    }
                    ?.collect {
                        // passing the data here
                        Log.d(TAG, "onNext")
                        // collect runs in viewModelScope's main-thread context, so setting value
                        // directly is allowed.
                        markMessageData.value = it
                    }
            }
        }

        return markMessageData
    }

    fun getMessages(getMessageRequest: GetMessageRequest): LiveData<List<MessageItem>> {
        messagesData = MutableLiveData<List<MessageItem>>()
        viewModelScope.launch {

            repository?.let {
                it.getMessages(getMessageRequest)
                    ?.catch {
                        Log.d(TAG, "onError: ${it.message}")
                        handleError(it)
                    }
                    ?.collect {
                        // passing the data here
                        Log.d(TAG, "onNext")
                        messagesData.value = it
                    }
            }
        }

        return messagesData
    }
}
