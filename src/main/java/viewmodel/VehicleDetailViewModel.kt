/*
 * Loads, caches and changes the detail of one consumer vehicle by calling repository flows and
 * exposing each result as LiveData. Each public method starts a coroutine in viewModelScope, logs
 * errors and passes them to handleError, and posts successful emissions to a LiveData it returns
 * right away. getVehicleDetail and getCompleteDetail also write what they fetch into the Room
 * store, and deleteVehicleDetail removes the matching local rows. getVehicleDetail can first show
 * the cached row, and only when a lifecycle owner was supplied. Some result holders are shared
 * across calls, while others are replaced on every call.
 */
package viewmodel

import android.annotation.SuppressLint
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.datetime.DateUtils
import app.roomdb.RoomDataBaseImplementation
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.requestobject.CommonResponse
import com.octo.mbcd.consumer.api.requestobject.DeleteVehicleDetailRequest
import com.octo.mbcd.consumer.api.requestobject.UpdateVehicleDetailRequest
import com.octo.mbcd.consumer.api.requestobject.UpdateVehicleServiceRecordsRequest
import com.octo.mbcd.consumer.api.requestobject.UploadVehiclePhotoRequest
import com.octo.mbcd.consumer.api.requestobject.VehicleDetailRequest
import com.octo.mbcd.consumer.model.DeleteVehicleDetailResponse
import com.octo.mbcd.consumer.model.GetVehicleServicesResponseItem
import com.octo.mbcd.consumer.model.HealthItem
import com.octo.mbcd.consumer.model.UpdateVehicleDetailResponse
import com.octo.mbcd.consumer.model.Vehicle
import com.octo.mbcd.consumer.model.VehicleDetailResponse
import com.octo.mbcd.consumer.model.VehicleHealthResponse
import com.octo.mbcd.consumer.model.VehicleServiceRecordsResponse
import com.octo.mbcd.consumer.roomdatabase.entities.VehicleDetailEntity
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The optional lifecycleOwner is used only to observe cached Room rows in getVehicleDetail;
 * without it, only the network result is posted.
 */
class VehicleDetailViewModel constructor(
    repository: ApiRepository,
    roomDataBase: RoomDataBaseImplementation?,
    schedulerProvider: SchedulerProvider,
    private var lifecycleOwner: LifecycleOwner? = null
) : BaseViewModel(
    repository,
    roomDataBase,
    schedulerProvider
) {
    private val TAG = VehicleDetailViewModel::class.java.simpleName
    /**
     * Replaced on every getVehicleDetail call, so a caller holding an earlier instance stops
     * getting cached rows but still gets that call's network result.
     */
    var detailLiveData = MutableLiveData<VehicleDetailResponse>()
        private set
    private val serviceRecordsLiveData = MutableLiveData<VehicleServiceRecordsResponse>()
    private val completeDetailLiveData = MutableLiveData<Pair<VehicleServiceRecordsResponse, HashMap<Int, String>>>()
    private val vehicleHealthLiveData = MutableLiveData<VehicleHealthResponse>()
    private val serviceRecordsUpdateLiveData = MutableLiveData<CommonResponse>()
    private val updateDetailLiveData = MutableLiveData<UpdateVehicleDetailResponse>()
    private val deleteDetailLiveData = MutableLiveData<DeleteVehicleDetailResponse>()
    private val servicesLiveData = MutableLiveData<List<GetVehicleServicesResponseItem>>()
    private var conditionLiveData = MutableLiveData<List<HealthItem>>()
    private var photoUploadLiveData = MutableLiveData<CommonResponse>()

    /**
     * Returns the same shared LiveData on every call, so a new observer first sees the last delete
     * response. A null request launches nothing.
     */
    @SuppressLint("CheckResult")
    fun deleteVehicleDetail(
        deleteVehicleDetailRequest: DeleteVehicleDetailRequest?,
        consumerId: String?
    ): LiveData<DeleteVehicleDetailResponse> {
        if (deleteVehicleDetailRequest != null) {
            viewModelScope.launch {
                repository?.deleteVehicleDetailApi(deleteVehicleDetailRequest)
                    ?.catch { t ->
                        Log.d(TAG, "onError: ${t.message}")
                        handleError(t)
                    }
                    ?.collect {
                        Log.d(TAG, "onNext: $it")
                        // Local rows are removed only after the server call emits, so a failed
                        // delete leaves the cached vehicle in place.
                        roomDatabase?.deleteVehicleDataById(deleteVehicleDetailRequest.consumerVehicleId)
                        roomDatabase?.deleteVehicleDetailDataById(deleteVehicleDetailRequest.consumerVehicleId)
                        // The selected-vehicle entry is cleared only when the id is non-null,
                        // because the id must be converted with toInt().
                        deleteVehicleDetailRequest.consumerVehicleId?.let { vehicleId ->
                            roomDatabase?.deleteSelectedVehicleId(consumerId, vehicleId.toInt())
                        }
                        deleteDetailLiveData!!.postValue(it)
                    }
            }
        }
        return deleteDetailLiveData
    }

    /**
     * Each call builds its own LiveData, which shadows the field of the same name, so each caller
     * observes only its own request.
     */
    @SuppressLint("CheckResult")
    fun getCompleteDetail(
        engineOilMaintenance: String?,
        consumerVehicleId: Int?,
        consumerId: String?,
    ): LiveData<Vehicle> {
        val completeDetailLiveData = MutableLiveData<Vehicle>()
        val vehicleDetailRequest =
            VehicleDetailRequest(engineOilMaintenance, consumerVehicleId)
        // One Vehicle object is filled in place by every combine emission and posted again each
        // time, so observers get the same instance with updated parts.
        var vehicle: Vehicle? = Vehicle()
        vehicle?.consumerVehicleId = consumerVehicleId!!
        repository?.let { vehicleRepository ->
            viewModelScope.launch {
                // combine waits until all four flows have emitted once, then runs the block again
                // whenever any of them emits again. For example, two emissions from the services
                // flow after the first round give two posts.
                combine(
                    vehicleRepository.getVehicleDetailApi(vehicleDetailRequest),
                    vehicleRepository.getVehicleServices(
                        vehicleDetailRequest
                    ),
                    vehicleRepository.getVehicleCondition(vehicleDetailRequest),
                    vehicleRepository.getVehicleServiceRecordsApi(
                        vehicleDetailRequest
                    )
                ) { vehicleDetail, vehicleServices, vehicleCondition, serviceRecord ->
                    vehicleDetail.consumerVehicleId = consumerVehicleId
                    // Each part is written to Room as soon as it arrives, before the LiveData is
                    // posted, so the cache is written even if the UI is no longer observing.
                    roomDatabase!!.insertVehicleDetailData(vehicleDetail, consumerId)
                    vehicle?.detail = vehicleDetail
                    vehicleServices.forEach { it.consumerVehicleId = consumerVehicleId!! }
                    roomDatabase!!.insertServiceListData(vehicleServices, consumerId)
                    vehicle?.services = vehicleServices

                    ((vehicleCondition.healthItems?.toList())?.onEach { healthItem ->
                        healthItem.section = "BASIC"
                        healthItem.consumerVehicleId = vehicleDetailRequest.consumerVehicleId!!
                    })
                    ((vehicleCondition.manualHealthItems?.toList())?.onEach { healthItem ->
                        healthItem.section = "MANUAL"
                        healthItem.consumerVehicleId = vehicleDetailRequest.consumerVehicleId!!
                    })
                    ((vehicleCondition.backgroundHealthItems?.toList())?.onEach { healthItem ->
                        healthItem.section = "BACKGROUND"
                        healthItem.consumerVehicleId = vehicleDetailRequest.consumerVehicleId!!
                    })
                    // The merged list keeps the order basic, manual, background. For example, two
                    // health items, a null manual list and one background item give three
                    // conditions in that order.
                    val conditions = ArrayList<HealthItem>()
                    conditions.addAll(vehicleCondition.healthItems ?: emptyList())
                    conditions.addAll(vehicleCondition.manualHealthItems ?: emptyList())
                    conditions.addAll(vehicleCondition.backgroundHealthItems ?: emptyList())
                    vehicle?.conditions = conditions
                    roomDatabase!!.insertConditionListData(conditions, consumerId)

                    vehicle?.records = serviceRecord.serviceRecords
                }
                    .catch { t ->
                        vehicle = null
                        Log.d(TAG, "onError: ${t.message}")
                        handleError(t)
                    }
                    .collect {
                        completeDetailLiveData.postValue(vehicle)
                    }
            }
        }
        return completeDetailLiveData
    }

    /**
     * Shares one LiveData across calls, like deleteVehicleDetail, so a later observer first sees
     * the previous update response.
     */
    @SuppressLint("CheckResult")
    fun updateVehicleDetail(updateVehicleDetailRequest: UpdateVehicleDetailRequest?): LiveData<UpdateVehicleDetailResponse> {
        if (updateVehicleDetailRequest != null) {
            viewModelScope.launch {
                repository?.updateVehicleDetailApi(updateVehicleDetailRequest)
                    ?.catch { t ->
                        Log.d(TAG, "onError: ${t.message}")
                        handleError(t)
                    }
                    ?.collect {
                        Log.d(TAG, "onNext: $it")
                        updateDetailLiveData.postValue(it)
                    }
            }
        }
        return updateDetailLiveData
    }

    /**
     * Same pattern as updateVehicleDetail: the shared LiveData returned here holds the last
     * service-records update response.
     */
    @SuppressLint("CheckResult")
    fun updateVehicleServiceRecords(updateVehicleServiceRecordsRequest: UpdateVehicleServiceRecordsRequest?): LiveData<CommonResponse> {
        if (updateVehicleServiceRecordsRequest != null) {
            viewModelScope.launch {
                repository?.updateVehicleServiceRecordsApi(updateVehicleServiceRecordsRequest)
                    ?.catch { t ->
                        Log.d(TAG, "onError: ${t.message}")
                        handleError(t)
                    }
                    ?.collect {
                        Log.d(TAG, "onNext: $it")
                        serviceRecordsUpdateLiveData.postValue(it)
                    }
            }
        }
        return serviceRecordsUpdateLiveData
    }

    @SuppressLint("CheckResult")
    fun uploadVehiclePhoto(uploadVehiclePhotoRequest: UploadVehiclePhotoRequest?): LiveData<CommonResponse> {
        // A fresh LiveData on each upload means a new observer never gets an earlier upload's
        // response.
        photoUploadLiveData = MutableLiveData()
        if (uploadVehiclePhotoRequest != null) {
            viewModelScope.launch {
                repository?.uploadVehiclePhoto(uploadVehiclePhotoRequest)
                    ?.catch { t ->
                        Log.d(TAG, "onError: ${t.message}")
                        handleError(t)
                    }
                    ?.collect {
                        Log.d(TAG, "onNext: $it")
                        photoUploadLiveData!!.postValue(it)
                    }
            }
        }
        return photoUploadLiveData!!
    }

    @SuppressLint("CheckResult")
    fun getVehicleCondition(vehicleServicesRequest: VehicleDetailRequest?): LiveData<List<HealthItem>> {
        // Replaced per call so observers of this request do not see an earlier vehicle's
        // conditions.
        conditionLiveData = MutableLiveData()
        if (vehicleServicesRequest != null) {
            viewModelScope.launch {
                repository?.getVehicleCondition(vehicleServicesRequest)
                    ?.catch { t ->
                        Log.d(TAG, "onError: ${t.message}")
                        handleError(t)
                    }
                    ?.collect {
                        Log.d(TAG, "onNext: $it")
                        ((it.healthItems?.toList())?.onEach { healthItem ->
                            healthItem.section = "BASIC"
                            healthItem.consumerVehicleId = vehicleServicesRequest.consumerVehicleId!!
                        })
                        ((it.manualHealthItems?.toList())?.onEach { healthItem ->
                            healthItem.section = "MANUAL"
                            healthItem.consumerVehicleId = vehicleServicesRequest.consumerVehicleId!!
                        })
                        ((it.backgroundHealthItems?.toList())?.onEach { healthItem ->
                            healthItem.section = "BACKGROUND"
                            healthItem.consumerVehicleId =
                                vehicleServicesRequest.consumerVehicleId!!
                        })
                        val conditions = ArrayList<HealthItem>()
                        conditions.addAll(it.healthItems ?: emptyList())
                        conditions.addAll(it.manualHealthItems ?: emptyList())
                        conditions.addAll(it.backgroundHealthItems ?: emptyList())
                        conditionLiveData!!.postValue(conditions)
                    }
            }
        }
        return conditionLiveData
    }

    @SuppressLint("CheckResult")
    fun getVehicleDetail(
        vehicleDetailRequest: VehicleDetailRequest?,
        consumerId: String?,
    ): LiveData<VehicleDetailResponse> {
        // The field is replaced before the cached observer is attached. Cached rows are posted only
        // while the field is still this call's LiveData, and the network result goes to it too.
        detailLiveData = MutableLiveData()
        // Holds this call's LiveData so the network result below reaches it even after a later
        // call replaces the field.
        val target = detailLiveData
        lifecycleOwner?.let { owner ->
            loadCachedDetail(vehicleDetailRequest?.consumerVehicleId)?.let { liveData ->
                DateUtils.observeLiveData(liveData, owner) {
                    // The identity check drops cached rows once a newer getVehicleDetail call has
                    // replaced the field.
                    if (detailLiveData === target) postDetailResult(it)
                }
            }
        }
        if (vehicleDetailRequest != null) {
            viewModelScope.launch {
                repository?.getVehicleDetailApi(vehicleDetailRequest)
                    ?.catch { t ->
                        Log.d(TAG, "onError: ${t.message}")
                        handleError(t)
                    }
                    ?.collect {
                        Log.d(TAG, "onNext: $it")
                        // The response is stamped with the requested vehicle id before it is
                        // stored, so the Room row can later be looked up by that id in
                        // loadCachedDetail.
                        it.consumerVehicleId = vehicleDetailRequest.consumerVehicleId!!
                        roomDatabase!!.insertVehicleDetailData(it, consumerId)
                        // Posting to target rather than to the field keeps results from an older
                        // request out of a newer caller's LiveData.
                        target.postValue(it)
                    }
            }
        }
        return detailLiveData
    }

    /**
     * A null entity, such as no cached row, posts nothing. Converted rows are marked isCacheData
     * so observers can tell a cached value from a network value.
     */
    private fun postDetailResult(entity: VehicleDetailEntity?) {
        entity?.let { detailLiveData.postValue(it.toResponse()?.apply { isCacheData = true }) }
    }

    /**
     * Returns Room's LiveData for the vehicle id. It emits again whenever that row changes,
     * including after insertVehicleDetailData in getVehicleDetail.
     */
    fun loadCachedDetail(consumerVehicleId: Int?): LiveData<VehicleDetailEntity?>? {
        return roomDatabase!!.getVehicleDetailData(consumerVehicleId)
    }
}
