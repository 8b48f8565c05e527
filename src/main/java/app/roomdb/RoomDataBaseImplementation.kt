/*
 * Wraps a Room database with two styles of access. Suspend functions run one DAO call on the IO
 * dispatcher and wait for it, so the caller gets its result or its exception. Plain functions
 * launch writes in a scope owned by this class and return at once, so a read made right after one
 * may not see the change yet. Reads return LiveData straight from the DAOs for callers to observe.
 * Most list inserts clear a table first, so each call replaces what was stored.
 */
package app.roomdb

import android.content.Context

import androidx.lifecycle.LiveData

import app.datetime.TextFormatter

import com.octo.mbcd.consumer.model.Booking
import com.octo.mbcd.consumer.model.GetVehicleServicesResponseItem
import com.octo.mbcd.consumer.model.HealthItem
import com.octo.mbcd.consumer.model.LoginResponse
import com.octo.mbcd.consumer.model.ProfileResponse
import com.octo.mbcd.consumer.model.Vehicle
import com.octo.mbcd.consumer.model.VehicleDetailResponse
import com.octo.mbcd.consumer.roomdatabase.RoomDataBase
import com.octo.mbcd.consumer.roomdatabase.entities.AccountBiometricEntity
import com.octo.mbcd.consumer.roomdatabase.entities.AppointmentEntity
import com.octo.mbcd.consumer.roomdatabase.entities.ConditionEntity
import com.octo.mbcd.consumer.roomdatabase.entities.LoginEntity
import com.octo.mbcd.consumer.roomdatabase.entities.ProfileEntity
import com.octo.mbcd.consumer.roomdatabase.entities.SelectedVehicleEntity
import com.octo.mbcd.consumer.roomdatabase.entities.ServiceEntity
import com.octo.mbcd.consumer.roomdatabase.entities.VehicleDetailEntity
import com.octo.mbcd.consumer.roomdatabase.entities.VehicleEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

class RoomDataBaseImplementation(private var context: Context) {
    private val TAG = this.javaClass.simpleName
    /**
     * A SupervisorJob keeps one failed launched write from cancelling the scope or the other
     * writes running in it.
     */
    private var supervisorJob = SupervisorJob()
    /**
     * Main is only the default here; every launch below overrides it with Dispatchers.IO.
     */
    private var scope: CoroutineScope? = CoroutineScope(createCoroutineContext())
    private var database: RoomDataBase? = RoomDataBase.getDatabase(context)
    /**
     * GlobalScope.async with an immediate await suspends the caller until the DAO call ends, and
     * returns the Int the DAO update gives back. These coroutines are not children of
     * supervisorJob.
     */
    suspend fun updateLoginData(loginResponse: LoginResponse?): Int {
        return GlobalScope.async(Dispatchers.IO) {
            // If loginResponse is null, the !! throws inside async and await rethrows it to the
            // caller.
            return@async database!!.loginDAO.update(LoginEntity(loginResponse!!))
        }.await()
    }

    suspend fun updatePhoneNumber(email: String?, primaryPhone: String?) {
        return GlobalScope.async(Dispatchers.IO) {
            database!!.profileDAO.updateProfileName(email, primaryPhone)
            return@async
        }.await()
    }

    suspend fun updateProfileData(profileResponse: ProfileResponse?): Int {
        return GlobalScope.async(Dispatchers.IO) {
            return@async database!!.profileDAO.update(ProfileEntity(profileResponse!!))
        }.await()
    }

    suspend fun updateSelectedVehicle(selectedVehicle: SelectedVehicleEntity?): Int {
        return GlobalScope.async(Dispatchers.IO) {
            return@async database!!.selectedVehicleDAO.update(selectedVehicle)
        }.await()
    }

    /**
     * Returns true once the insert finishes. A failing insert reaches the caller as an exception
     * through await, never as false.
     */
    suspend fun insertSelectedVehicleId(email: String?, vehicleId: Int?): Boolean {
        return GlobalScope.async(Dispatchers.IO) {
            database!!.selectedVehicleDAO.insert(SelectedVehicleEntity(email, vehicleId))
            return@async true
        }.await()
    }

    suspend fun insertLoginData(loginResponse: LoginResponse?): Boolean {
        return GlobalScope.async(Dispatchers.IO) {
            // Replaces email with encryptedEmail before the entity is built. The caller's object
            // is changed as well.
            loginResponse!!.email = loginResponse.encryptedEmail

            database!!.loginDAO.insert(LoginEntity(loginResponse))
            return@async true
        }.await()
    }

    suspend fun insertProfileData(
        profileResponse: ProfileResponse?,
        email: String?
    ): Boolean {
        return GlobalScope.async(Dispatchers.IO) {
            // With a null response the email is not set, and ProfileEntity still receives null.
            // Otherwise the caller's object gets this email.
            profileResponse?.email = email
            database!!.profileDAO.insert(ProfileEntity(profileResponse))
            return@async true
        }.await()
    }

    /**
     * Runs while scope is initialised. It works because supervisorJob is declared above scope;
     * swapping those two lines would read an uninitialised job.
     */
    private fun createCoroutineContext(): CoroutineContext {
        return supervisorJob + Dispatchers.Main
    }

    // Coroutines
    fun updateSessionToken(encryptedEmail: String?, token: String?) {
        scope!!.launch(Dispatchers.IO) {
            // The token is encrypted before it is stored. A null argument throws inside the
            // launched coroutine, not to the caller of this function.
            database!!.loginDAO.updateSessionToken(encryptedEmail!!, TextFormatter.encrypt(token!!))
        }
    }

    fun deleteAccount(email: String?) {
        scope!!.launch(Dispatchers.IO) {
            database!!.accountBiometricDAO.deleteByUserId(email!!)
        }
    }

    fun deleteLoginData() {
        scope!!.launch(Dispatchers.IO) {
            database!!.loginDAO.deleteAll()
        }
    }

    fun deleteSelectedVehicleId(email: String?, vehicleId: Int) {
        // Runs the DAO's updateSelectedVehicle for this email and vehicle id. Nothing is deleted
        // directly here.
        scope!!.launch(Dispatchers.IO) {
            database!!.selectedVehicleDAO.updateSelectedVehicle(email!!, vehicleId)
        }
    }

    fun deleteVehicleDataById(vehicleId: Int?) {
        scope!!.launch(Dispatchers.IO) {
            database!!.vehicleDAO.deleteByVehicleId(vehicleId!!)
        }
    }

    fun deleteVehicleDetailDataById(vehicleId: Int?) {
        scope!!.launch(Dispatchers.IO) {
            database!!.vehicleDetailDAO.deleteByVehicleId(vehicleId!!)
        }
    }

    fun getAccountBiometricById(email: String?): LiveData<AccountBiometricEntity?> {
        // Reads are not dispatched here. Room runs LiveData queries off the main thread once they
        // are observed.
        return database!!.accountBiometricDAO.getBiometricByUserId(email!!)
    }

    fun getAccountBiometric(): LiveData<AccountBiometricEntity> =
        database!!.accountBiometricDAO.getAccountBiometric()

    fun getAppointments(email: String?): LiveData<List<AppointmentEntity?>?> {
        return database!!.appointmentDAO.getAppointments(email)
    }

    val loginData: LiveData<LoginEntity?>
        get() = database!!.loginDAO.getLatestLogin()

    fun getLoginDataById(email: String?): LiveData<LoginEntity?> {
        return database!!.loginDAO.getLoginByEmail(email)
    }

    fun getProfileData(email: String?): LiveData<ProfileEntity?> {
        return database!!.profileDAO.getProfile(email)
    }

    fun getSelectedVehicle(encryptedEmail: String?): LiveData<SelectedVehicleEntity?> {
        return database!!.selectedVehicleDAO.getSelectedVehicle(encryptedEmail!!)
    }

    fun getVehicles(email: String?): LiveData<List<VehicleEntity.CompleteVehicleEntity?>?> {
        return database!!.vehicleDAO.getVehicles(email)
    }

    fun getVehicleDetailData(vehicleId: Int?): LiveData<VehicleDetailEntity?> {
        // The !! throws at once if the DAO returns no LiveData for this id.
        return database!!.vehicleDetailDAO.getVehicleDetail(vehicleId)!!
    }

    fun insertAccount(account: AccountBiometricEntity?) {
        scope!!.launch(Dispatchers.IO) {
            database!!.accountBiometricDAO.insert(account)
        }
    }

    fun insertAppointmentListData(bookings: List<Booking?>?, email: String?) {
        scope?.launch(Dispatchers.IO) {
            val appointmentEntities = bookings?.map { AppointmentEntity(it, email) }
            // The delete and the insert are two separate calls. Observers can see the empty table
            // between them, and a null bookings list leaves it empty.
            database?.appointmentDAO?.deleteAll()
            database?.appointmentDAO?.insertAll(appointmentEntities)
        }
    }

    fun insertConditionListData(conditions: List<HealthItem?>, email: String?) {
        scope?.launch(Dispatchers.IO) {
            // conditions is non-null, so map always runs, but a null email is copied into every
            // entity.
            val conditionEntities = conditions.map { ConditionEntity(it, email) }
            database?.conditionDAO?.deleteAll()
            database?.conditionDAO?.insertAll(conditionEntities)
        }
    }

    fun insertServiceListData(services: List<GetVehicleServicesResponseItem>?, email: String?) {
        scope?.launch(Dispatchers.IO) {
            val serviceEntities = services?.map { ServiceEntity(it, email) }
            // Takes the vehicle id from the first service only. For example, services all for
            // vehicle 7 delete vehicle 7's rows and then insert the new ones. An empty or null
            // list yields a null id.
            val vehicleId = services?.map { it.consumerVehicleId }?.firstOrNull()

            database?.serviceDAO?.deleteByVehicleId(vehicleId)
            database?.serviceDAO?.insertAll(serviceEntities)
        }
    }

    fun insertVehicleDetailData(
        vehicleDetailResponse: VehicleDetailResponse?,
        email: String?
    ) {
        scope!!.launch(Dispatchers.IO) {
            database!!.vehicleDetailDAO.insert(
                VehicleDetailEntity(
                    vehicleDetailResponse,
                    email
                )
            )
        }
    }

    fun insertVehicleListData(vehicles: List<Vehicle?>?, email: String?) {
        scope?.launch(Dispatchers.IO) {
            val vehicleEntities = vehicles?.map { VehicleEntity(it, email) }
            // Also clears conditions, services and vehicle details, so none survive from a
            // previous vehicle list. All deletes finish before the insert.
            database?.vehicleDAO?.deleteAll()
            database?.conditionDAO?.deleteAll()
            database?.serviceDAO?.deleteAll()
            database?.vehicleDetailDAO?.deleteAll()
            database?.vehicleDAO?.insertAll(vehicleEntities)
        }
    }

    fun updateAccount(account: AccountBiometricEntity?) {
        scope!!.launch(Dispatchers.IO) {
            // A null account passes three nulls to saveCredentials.
            database!!.accountBiometricDAO.saveCredentials(
                account?.email,
                account?.password,
                account?.biometricEncryption
            )
        }
    }
}
