/*
 * Supplies vehicle lists to observers, combining Room-cached vehicles, network results and the
 * user's stored selected vehicle. loadVehicles builds a fresh LiveData and may first fill it from
 * the cache through emitCachedVehicles. It then collects the repository flow in viewModelScope.
 * Each successful response is matched against the stored selection by applySelectedVehicle, or
 * emitted without a selection, and is then written back to the cache. Most Room calls force-unwrap
 * roomDatabase, so they throw when the view model was built without a database.
 */
package viewmodel

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.datetime.ConsumerPreferences
import app.datetime.observeOnce
import app.roomdb.RoomDataBaseImplementation
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.requestobject.VehiclesRequest
import com.octo.mbcd.consumer.model.Vehicle
import com.octo.mbcd.consumer.model.VehicleResponse
import com.octo.mbcd.consumer.roomdatabase.entities.SelectedVehicleEntity
import com.octo.mbcd.consumer.roomdatabase.entities.VehicleEntity.CompleteVehicleEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

class VehiclesViewModel : BaseViewModel {

    /**
     * Used as the log tag for each response received from the vehicles flow.
     */
    private val TAG = VehiclesViewModel::class.java.simpleName

    private var messages: MutableLiveData<String?>

    private var vehicleResponses: MutableLiveData<VehicleResponse>

    /**
     * Set to true by applySelectedVehicle when no selection is stored, and when the stored
     * selection is missing from the list.
     */
    val loading: MutableLiveData<Boolean?>

    /**
     * Emits the cached vehicles as a cached response.
     *
     * @param vehicles cached vehicles to be emitted.
     */
    private fun emitCachedVehicles(
        vehicles: List<CompleteVehicleEntity?>?,
        target: MutableLiveData<VehicleResponse>
    ) {
        // A null or empty cache emits nothing, so observers see only the network result.
        if (!vehicles.isNullOrEmpty()) {
            val receivedVehicles = ArrayList<Vehicle>(
                vehicles.size
            )

            for (vehicle in vehicles) {
                // Throws NullPointerException if any cached entry is null.
                receivedVehicles.add(vehicle!!.toVehicle())
            }

            val vehicleResponse = VehicleResponse(
                receivedVehicles, true, emptyList()
            )

            // Network emissions set this flag to false, which separates them from this cached
            // emission.
            vehicleResponse.isCacheData = true

            target.value = (vehicleResponse)
        }
    }

    /**
     * Method to check whether vehicle is already selected or not
     *
     * @param vin       to be searched.
     * @param vehicleId to be searched.
     */
    suspend fun isVehicleSelected(vin: String?, vehicleId: Int?): Boolean {
        // Throws if vin, vehicleId or roomDatabase is null.
        return roomDatabase!!.insertSelectedVehicleId(vin!!, vehicleId!!);
    }

    /***
     * Method to get vehicles list, emitting the cached list first when a lifecycle owner is given
     */
    @SuppressLint("CheckResult")
    fun loadVehicles(
        vehiclesRequest: VehiclesRequest?,
        context: Context? = null,
        lifecycleOwner: LifecycleOwner? = null
    ): LiveData<VehicleResponse> {
        // Without a context, both keys are null. Only the empty-list branch of
        // applySelectedVehicle uses encryptedEmail; the cache and selection lookups use
        // userAdIdentificationKey.
        val encryptedEmail =
            if (context == null) null else ConsumerPreferences(context).getDecryptedEmail()

        val userAdIdentificationKey = if (context != null) ConsumerPreferences(
            context
        ).getEmail() else null

        // A new LiveData is made for each call. The callbacks below capture responses, so a later
        // call that replaces vehicleResponses does not redirect this call's emissions.
        val responses = MutableLiveData<VehicleResponse>()
        vehicleResponses = responses

        // The cache is read only when a lifecycle owner is given.
        if (lifecycleOwner != null) {
            val cachedVehicles: LiveData<List<CompleteVehicleEntity?>?>? =
                getCachedVehicles(userAdIdentificationKey)

            // Cached and network results write to the same LiveData, so observers keep whichever
            // value is set last.
            cachedVehicles?.observeOnce(lifecycleOwner) { vehicles -> emitCachedVehicles(vehicles, responses) }
        }

        // With a null request, only the cached emission, if any, reaches the returned LiveData.
        if (vehiclesRequest != null) {
            viewModelScope.launch {
                val vehicles = repository?.getVehiclesApi(vehiclesRequest);
                // Errors from the vehicles flow go to the error listener; nothing is emitted and
                // nothing is cached.
                vehicles?.catch { e -> handleError(e) }
                    ?.collect { vehicle ->
                        Log.d(TAG, "onNext")
                        // Unsuccessful responses are dropped; they are neither emitted nor cached.
                        if (vehicle.isSuccess) {
                            // getSelectedVehicle force-unwraps the key, so a context whose
                            // getEmail returns null throws here.
                            if (context != null && lifecycleOwner != null) {
                                val selected_vehicle: LiveData<SelectedVehicleEntity?> =
                                    getSelectedVehicle(userAdIdentificationKey)

                                selected_vehicle.observeOnce(lifecycleOwner) { selectedVehicleEntity ->
                                    applySelectedVehicle(
                                        vehicle,
                                        userAdIdentificationKey,
                                        encryptedEmail,
                                        selectedVehicleEntity,
                                        responses
                                    )
                                }
                            } else {
                                // Without a context or owner, the response is emitted with no
                                // selection.
                                vehicle.selectedVehicleId = null
                                vehicle.isCacheData = false
                                responses.value = vehicle
                            }

                            // Caching starts at once and does not wait for the selected-vehicle
                            // callback; the key is null when no context was given.
                            cacheVehicles(userAdIdentificationKey, vehicle.vehicles)
                        }
                    }
            }
        }
        // This is the same object as responses.
        return vehicleResponses
    }

    /***
     * Method to delete the selected vehicle id
     */
    fun updateSelectedVehicleId(vin: String?, vehicleId: Int) {
        // Throws if roomDatabase is null.
        roomDatabase!!.deleteSelectedVehicleId(vin, vehicleId)
    }

    /***
     * Method to cache vehicles list
     */
    fun cacheVehicles(
        urlEncryptedUserAdId: String?,
        vehicles: List<Vehicle>?
    ) {
        // Does nothing when roomDatabase is null.
        roomDatabase?.insertVehicleListData(vehicles, urlEncryptedUserAdId)
    }

    /***
     * Method to get cached vehicles list
     */
    fun getCachedVehicles(urlEncryptedUserAdId: String?): LiveData<List<CompleteVehicleEntity?>?> {
        // Throws if roomDatabase is null.
        return roomDatabase!!.getVehicles(urlEncryptedUserAdId)
    }

    /***
     * Method to get selected vehicle
     */
    fun getSelectedVehicle(emailAddress: String?): LiveData<SelectedVehicleEntity?> =
        roomDatabase!!.getSelectedVehicle(emailAddress!!)

    /***
     * Method to save selected vehicle
     */
    suspend fun saveSelectedVehicle(selectedVehicleEntity: SelectedVehicleEntity): Int? =
        roomDatabase!!.updateSelectedVehicle(selectedVehicleEntity)


    /***
     * Method to validate whether the selected vehicle exists or not
     */
    private fun applySelectedVehicle(
        vehicleResponse: VehicleResponse,
        userAdIdentificationKey: String?,
        encryptedEmail: String?,
        selectedVehicleEntity: SelectedVehicleEntity?,
        target: MutableLiveData<VehicleResponse> = vehicleResponses
    ) {
        // With no stored selection, the response is emitted with its received selectedVehicleId
        // left unchanged.
        if (selectedVehicleEntity === null) {
            loading.value = (true)

            vehicleResponse.isCacheData = false
            target.value = vehicleResponse
            return
        }

        // A non-empty list is searched for the stored vehicle; an empty list falls through to the
        // removal path below.
        if (vehicleResponse.vehicles.isNotEmpty()) {
            var found: Vehicle? = null
            for (vehicle in vehicleResponse.vehicles) {
                // Example: stored vehicleId 7 with list ids [3, 7] matches the second vehicle, and
                // the stored entity is attached.
                if (vehicle.consumerVehicleId == selectedVehicleEntity.vehicleId) {
                    found = vehicle
                    break
                }
            }

            // Example: stored vehicleId 9 with list ids [3, 7] finds no match, so id 3 (the first
            // vehicle) is saved and attached.
            if (found === null) {
                loading.value = (true)

                // saveSelectedVehicle suspends, so emission runs in a Main coroutine after the
                // save returns; the method itself returns before emitting.
                CoroutineScope(Dispatchers.Main).launch {
                    saveSelectedVehicle(
                        SelectedVehicleEntity(
                            userAdIdentificationKey,
                            vehicleResponse.vehicles.first().consumerVehicleId
                        )
                    )

                    vehicleResponse.selectedVehicleId = SelectedVehicleEntity(
                        userAdIdentificationKey, vehicleResponse.vehicles.first().consumerVehicleId
                    )

                    vehicleResponse.isCacheData = false

                    target.value = vehicleResponse
                }
                return
            }

            // On a match, the stored entity is attached unchanged.
            vehicleResponse.selectedVehicleId = selectedVehicleEntity

            vehicleResponse.isCacheData = false

            target.value = vehicleResponse

            return
        }
        // An empty list with a stored selection deletes the stored id, then emits an entity keyed
        // by encryptedEmail with vehicleId -1.
        CoroutineScope(Dispatchers.Main).launch {
            updateSelectedVehicleId(
                userAdIdentificationKey, selectedVehicleEntity.vehicleId
            )

            vehicleResponse.selectedVehicleId = SelectedVehicleEntity(
                encryptedEmail, -1
            )

            vehicleResponse.isCacheData = false

            target.value = vehicleResponse
        }
    }


    /***
     * Parameterize constructor
     */
    constructor(
        repository: ApiRepository,
        roomDataBaseImplementation: RoomDataBaseImplementation?,
        errorListener: ErrorListener?
    ) : super(repository, roomDataBaseImplementation, errorListener) {
        // All three LiveData start empty; loadVehicles replaces vehicleResponses on every call.
        this.messages = MutableLiveData<String?>()

        this.vehicleResponses = MutableLiveData<VehicleResponse>()

        this.loading = MutableLiveData<Boolean?>()
    }
}
