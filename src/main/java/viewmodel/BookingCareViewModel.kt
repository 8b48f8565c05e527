/*
 * Turns repository Flows for bookings, booking options and service types into LiveData for the
 * screen. Each public fetch, save or delete method puts a fresh MutableLiveData in its field,
 * launches a coroutine in viewModelScope that collects the repository flow, and returns that new
 * instance. Errors from a flow are logged and passed to handleError, and the LiveData then gets no
 * value. fetchBookings also reads a Room cache under cacheKey and writes each network response
 * back to it. Callers should observe the returned LiveData, because a later call swaps the field
 * out.
 */
package viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.datetime.observeOnce
import app.roomdb.RoomDataBaseImplementation
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.requestobject.BookingLocationRequest
import com.octo.mbcd.consumer.api.requestobject.BookingTimeRequest
import com.octo.mbcd.consumer.api.requestobject.BookingTypeRequest
import com.octo.mbcd.consumer.api.requestobject.BookingsRequest
import com.octo.mbcd.consumer.api.requestobject.CommonRequest
import com.octo.mbcd.consumer.api.requestobject.DeleteBookingRequest
import com.octo.mbcd.consumer.api.requestobject.GetBookingDaysRequest
import com.octo.mbcd.consumer.api.requestobject.SaveBookingRequest
import com.octo.mbcd.consumer.model.Booking
import com.octo.mbcd.consumer.model.BookingDay
import com.octo.mbcd.consumer.model.BookingLocationResponse
import com.octo.mbcd.consumer.model.BookingTimeResponse
import com.octo.mbcd.consumer.model.BookingTypeResponse
import com.octo.mbcd.consumer.model.BookingsResponse
import com.octo.mbcd.consumer.model.DeleteBookingResponse
import com.octo.mbcd.consumer.model.GetServiceTypeResponseItem
import com.octo.mbcd.consumer.model.SaveBookingResponse
import com.octo.mbcd.consumer.roomdatabase.entities.AppointmentEntity
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

/**
 * All three dependencies are nullable; when repository is null every method returns a LiveData
 * that never emits.
 */
class BookingCareViewModel(
    repository: ApiRepository?,
    roomDataBase: RoomDataBaseImplementation?,
    schedulerProvider: ErrorListener?
) : BaseViewModel(repository, roomDataBase, schedulerProvider) {

    /**
     * Declared var because each matching method replaces it per call, so an observer attached to
     * an earlier instance never sees later results.
     */
    var bookingsData = MutableLiveData<BookingsResponse>()
    var saveBookingData=MutableLiveData<SaveBookingResponse>()
    var deleteBookingData=MutableLiveData<DeleteBookingResponse>()
    var bookingTypesData=MutableLiveData<ArrayList<BookingTypeResponse>>()
    var bookingLocationsData=MutableLiveData<ArrayList<BookingLocationResponse>>()
    var bookingDaysData=MutableLiveData<List<BookingDay>>()
    var serviceTypesData=MutableLiveData<List<GetServiceTypeResponseItem>>()
    var bookingTimesData=MutableLiveData<ArrayList<BookingTimeResponse>>()

    val logTag: String = BookingCareViewModel::class.java.simpleName

    fun saveBooking(saveBookingRequest: SaveBookingRequest): LiveData<SaveBookingResponse> {
        saveBookingData=MutableLiveData()
        // The presence of consumerBookingId picks the endpoint: a request with an id goes to
        // rescheduleBookingApi, one with a null id to saveBookingApi.
        val data=if(saveBookingRequest.consumerBookingId!=null)
        {
            repository?.rescheduleBookingApi(saveBookingRequest)
        }
        else{
            repository?.saveBookingApi(saveBookingRequest)
        }
        // The flow is built before the coroutine starts but only runs when collected here; a null
        // repository leaves data null and nothing is collected.
        viewModelScope.launch {
            data?.catch { e ->
                Log.d(logTag, "onError: ${e.message}")
                handleError(e)
            }?.collect {
                saveBookingData.value=it
            }
        }
        return saveBookingData
    }

    fun fetchServiceTypes(r: CommonRequest?): LiveData<List<GetServiceTypeResponseItem>> {
        serviceTypesData=MutableLiveData()
        // With a null request no coroutine is launched and the returned LiveData stays empty.
        r?.let {commonRequest->
            viewModelScope.launch {
                repository?.getServiceType(commonRequest)?.catch { e ->
                    Log.d(logTag, "onError: ${e.message}")
                    handleError(e)
                }?.collect {
                    // The emitted list is copied into a new ArrayList before it is published.
                    serviceTypesData.value= ArrayList(it)
                }
            }
        }
        return serviceTypesData
    }

    fun fetchBookingDays(r: GetBookingDaysRequest?): LiveData<List<BookingDay>> {
        bookingDaysData=MutableLiveData()
        // Unlike the sibling fetchers, the null check sits inside the coroutine, so a coroutine is
        // launched even for a null request but does nothing.
        viewModelScope.launch {
            r?.let {request->
                repository?.getBookingDays(request)?.catch { e ->
                    Log.d(logTag, "onError: ${e.message}")
                    handleError(e)
                }?.collect {
                    // Only the availability list of the response is published, not the whole
                    // response object.
                    bookingDaysData.value= ArrayList(it.availability)
                }
            }
        }
        return bookingDaysData
    }

    fun fetchBookingLocations(r: BookingLocationRequest?): LiveData<ArrayList<BookingLocationResponse>> {
        bookingLocationsData=MutableLiveData()
        r?.let {request->
            viewModelScope.launch {
                repository?.getBookingLocationApi(request)?.catch { e ->
                    Log.d(logTag, "onError: ${e.message}")
                    handleError(e)
                }?.collect {
                    bookingLocationsData.value= ArrayList(it)
                }
            }
        }
        return bookingLocationsData
    }

    fun fetchBookingTimes(r: BookingTimeRequest?): LiveData<ArrayList<BookingTimeResponse>> {
        bookingTimesData=MutableLiveData()
        r?.let {request->
            viewModelScope.launch {
                repository?.getBookingTimeApi(request)?.catch { e ->
                    Log.d(logTag, "onError: ${e.message}")
                    handleError(e)
                }?.collect {
                    bookingTimesData.value= ArrayList(it)
                }
            }
        }
        return bookingTimesData
    }

    fun fetchBookingTypes(r: BookingTypeRequest?): LiveData<ArrayList<BookingTypeResponse>> {
        bookingTypesData=MutableLiveData()
        r?.let {request->
            viewModelScope.launch {
                repository?.getBookingTypeApi(request)?.catch { e ->
                    Log.d(logTag, "onError: ${e.message}")
                    handleError(e)
                }?.collect {
                    bookingTypesData.value= ArrayList(it)
                }
            }
        }
        return bookingTypesData
    }

    /**
     * There is no null guard on the request here; a missing repository is the only case that skips
     * the call.
     */
    fun deleteBooking(deleteBookingRequest: DeleteBookingRequest): LiveData<DeleteBookingResponse> {
        deleteBookingData=MutableLiveData()
        viewModelScope.launch {
            repository?.deleteBookingApi(deleteBookingRequest)?.catch { e ->
                Log.d(logTag, "onError: ${e.message}")
                handleError(e)
            }?.collect {
                deleteBookingData.value=it
            }
        }
        return deleteBookingData
    }

    fun fetchBookings(bookingsRequest: BookingsRequest, lifecycleOwner: LifecycleOwner?=null, cacheKey: String?=null): LiveData<BookingsResponse> {
        bookingsData = MutableLiveData<BookingsResponse>()
        // The local capture ties both the cache callback and the network collector to this call's
        // instance, even if a later call reassigns bookingsData first.
        val callData = bookingsData

        if(lifecycleOwner!=null) {
            // The cache is read only when a lifecycle owner is given, since observeOnce needs one
            // to attach its observer.
            val data = loadCachedBookings(cacheKey)
            data?.observeOnce(lifecycleOwner) { postCachedBookings(it, callData) }
        }

        viewModelScope.launch {
            repository?.getBookingsApi(bookingsRequest)?.catch { e ->
                Log.d(logTag, "onError: ${e.message}")
                handleError(e)
            }?.collect { response ->
                callData.value = response

                // Without a cacheKey the response is only published, not stored. The response is
                // passed straight to cacheBookings, so BookingsResponse is used as a
                // List<Booking>.
                cacheKey?.let {
                    cacheBookings(it,response)
                }
            }
        }

        return bookingsData
    }



    /**
     * A null or empty cached list posts nothing, so an empty cache never replaces what the
     * observer already has.
     */
    private fun postCachedBookings(list: List<AppointmentEntity?>?, target: MutableLiveData<BookingsResponse>) {
        if (list != null && list.isNotEmpty()) {
            // Null rows are dropped. For example, three cached entities with one null give a
            // response of two bookings, each built by toBooking.
            val response = BookingsResponse(list.mapNotNull { it?.toBooking() })
            // The isCached flag lets observers tell a value restored from Room from one fetched
            // over the network.
            response.isCached=true
            target.value = response
        }
    }

    /**
     * Stores the list under key through the Room implementation; it does nothing when roomDatabase
     * is null.
     */
    fun cacheBookings(key: String, bookings: List<Booking>) {
        roomDatabase?.insertAppointmentListData(bookings,key)
    }

    /**
     * When the database or the query result is null, an empty LiveData that never emits is
     * returned; fetchBookings calls this only when a lifecycle owner is passed.
     */
    fun loadCachedBookings(cacheKey: String?): LiveData<List<AppointmentEntity?>?> {
        return roomDatabase?.getAppointments(cacheKey) ?: MutableLiveData<List<AppointmentEntity?>?>()
    }


}
