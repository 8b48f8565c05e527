/*
 * Exposes vehicle-setup network calls to the UI as LiveData: manual vehicle creation, fetching and
 * updating vehicle details, and listing makes, make years and models. Each public method puts a
 * new MutableLiveData in its own field, then launches a coroutine in viewModelScope. That
 * coroutine collects the matching repository Flow and writes each emission into the field on the
 * main dispatcher. Upstream failures are logged and passed to onError from BaseViewModel, and the
 * returned LiveData is left without a value. Each method touches only its own field, and no other
 * state is shared.
 */
package viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.ble.Logger
import app.roomdb.RoomDataBaseImplementation
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.requestobject.ManuallyCreateVehicleRequest
import com.octo.mbcd.consumer.api.requestobject.ManuallyCreateVehicleResponse
import com.octo.mbcd.consumer.api.requestobject.UpdateVehicleDetailRequest
import com.octo.mbcd.consumer.api.requestobject.VehicleDetailRequest
import com.octo.mbcd.consumer.api.requestobject.VehicleMakeRequest
import com.octo.mbcd.consumer.api.requestobject.VehicleMakeYearsRequest
import com.octo.mbcd.consumer.api.requestobject.VehicleModelsRequest
import com.octo.mbcd.consumer.model.UpdateVehicleDetailResponse
import com.octo.mbcd.consumer.model.VehicleDetailResponse
import com.octo.mbcd.consumer.model.VehicleMakeResponse
import com.octo.mbcd.consumer.model.VehicleModelsResponse
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class InstallPresenter constructor(
    repository: ApiRepository,
    roomDataBase: RoomDataBaseImplementation,
    schedulerProvider: SchedulerProvider
) : BaseViewModel(repository, roomDataBase, schedulerProvider) {

    /**
     * Log tag for every log call in this class, read through getClassName.
     */
    private val className = InstallPresenter::class.java.simpleName
    /**
     * Collectors read their field when a value arrives, not when the call began. So if a method
     * runs twice before the first response, both responses land in the second LiveData and the
     * first one stays empty.
     */
    private var makesLiveData: MutableLiveData<ArrayList<VehicleMakeResponse>> = MutableLiveData()
    private var vehicleDetailLiveData: MutableLiveData<VehicleDetailResponse> = MutableLiveData()
    private var updateDetailLiveData: MutableLiveData<UpdateVehicleDetailResponse> =
        MutableLiveData()
    private var manuallyCreateLiveData: MutableLiveData<ManuallyCreateVehicleResponse> =
        MutableLiveData()
    private var makesYearLiveData: MutableLiveData<ArrayList<Int>> = MutableLiveData()
    private var modelsLiveData: MutableLiveData<ArrayList<VehicleModelsResponse>> = MutableLiveData()

    // Each call returns a fresh LiveData; nothing is requested when the request is null.
    fun manuallyCreateVehicle(request: ManuallyCreateVehicleRequest?): LiveData<ManuallyCreateVehicleResponse> {
        // Replacing the field before launching means observers of an earlier call's LiveData do
        // not receive this call's response.
        manuallyCreateLiveData = MutableLiveData()
        if (request != null) {
            viewModelScope.launch {
                // If getRepository returns null, or the call yields a null flow, the coroutine
                // ends at once and the returned LiveData never gets a value.
                getRepository()?.manuallyCreateVehicle(request)
                    ?.catch { throwable ->
                        Logger.error(getClassName(),"onError: "+throwable.message)
                        // This runs only for exceptions thrown upstream of catch; an exception
                        // thrown while collect sets the value is not handled here.
                        onError(throwable)
                    }?.collect { response ->
                        manuallyCreateLiveData.value = response
                    }
            }
        }
        return manuallyCreateLiveData
    }

    /**
     * Follows the manuallyCreateVehicle pattern against updateVehicleDetailApi, with
     * updateDetailLiveData as the target.
     */
    fun updateVehicleDetail(request: UpdateVehicleDetailRequest?): LiveData<UpdateVehicleDetailResponse> {
        updateDetailLiveData = MutableLiveData()
        if (request != null) {
            viewModelScope.launch {
                getRepository()?.updateVehicleDetailApi(request)?.catch { throwable ->
                    Logger.error(getClassName(),"onError: "+throwable.message)
                    onError(throwable)
                }?.collect { response ->
                    updateDetailLiveData.value = response
                }
            }
        }
        return updateDetailLiveData
    }

    fun vehicleDetail(request: VehicleDetailRequest?): LiveData<VehicleDetailResponse> {
        vehicleDetailLiveData = MutableLiveData()
        if (request != null) {
            viewModelScope.launch {
                // viewModelScope cancels this collection when the presenter is cleared, so a
                // response that arrives later is dropped.
                getRepository()?.getVehicleDetailApi(request)?.catch { throwable ->
                    Logger.error(getClassName(),"onError: "+throwable.message)
                    onError(throwable)
                }?.collect { response ->
                    vehicleDetailLiveData.value = response
                }
            }
        }
        return vehicleDetailLiveData
    }

    fun vehicleMakes(request: VehicleMakeRequest?): LiveData<ArrayList<VehicleMakeResponse>> {
        makesLiveData = MutableLiveData()
        if (request != null) {
            viewModelScope.launch {
                getRepository()?.vehicleMakeApi(request)?.catch { throwable ->
                    Logger.error(getClassName(),"onError: "+throwable.message)
                    onError(throwable)
                }?.collect { responses ->
                    makesLiveData.value = ArrayList(responses)
                }
            }
        }
        return makesLiveData
    }

    fun vehicleMakesYear(request: VehicleMakeYearsRequest?): LiveData<ArrayList<Int>> {
        makesYearLiveData = MutableLiveData()
        if (request != null) {
            viewModelScope.launch {
                getRepository()?.vehicleMakeYearApi(request)?.catch { throwable ->
                    Logger.error(getClassName(),"onError: "+throwable.message)
                    onError(throwable)
                }?.collect { responses ->
                    Log.d(getClassName(),"onNext")
                    // Each emission replaces the previous value. If the flow emits twice, an
                    // inactive observer sees only the latest list.
                    makesYearLiveData.value = ArrayList(responses)
                }
            }
        }
        return makesYearLiveData
    }

    fun vehicleModels(request: VehicleModelsRequest?): LiveData<ArrayList<VehicleModelsResponse>> {
        modelsLiveData = MutableLiveData()
        if (request != null) {
            viewModelScope.launch {
                getRepository()?.vehicleModelsApi(request)?.catch { throwable ->
                    Logger.error(getClassName(),"onError: "+throwable.message)
                    onError(throwable)
                }?.collect { responses ->
                    Log.d(getClassName(),"onNext")
                    // Same copy into a new ArrayList as in vehicleMakes, so observers hold a list
                    // separate from the emitted one.
                    modelsLiveData.value = ArrayList(responses)
                }
            }
        }
        return modelsLiveData
    }
    /**
     * Returns the simple class name captured at construction, used as the log tag by all six
     * request methods.
     */
    fun getClassName(): String = className

}
