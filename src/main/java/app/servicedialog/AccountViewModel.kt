package app.servicedialog

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Holds the submit-enabled flag and the visibility flags for the miles and date fields.
 * Shared by the activity's screens, it also carries their signals: a refresh of the dashboard
 * (a vehicle selected, made default or deleted, the profile saved), a change of the bookings and
 * a change of the profile. A null value means nothing to handle.
 */
class AccountViewModel : ViewModel() {

    val submitEnabled = MutableLiveData<Boolean>()
    val milesVisible = MutableLiveData<Boolean>()
    val dateVisible = MutableLiveData<Boolean>()

    private val refreshEvent = MutableLiveData<Boolean?>()
    private val bookingsEvent = MutableLiveData<Boolean?>()

    val profileUpdated = MutableLiveData<Boolean?>()

    val profileSaved: MutableLiveData<Boolean?>
        get() = profileUpdated

    val profileLoading: MutableLiveData<Boolean?>
        get() = refreshEvent

    val loading: MutableLiveData<Boolean?>
        get() = refreshEvent

    val vehicleDeletedLiveData: MutableLiveData<Boolean?>
        get() = refreshEvent

    fun getSharedLiveData(): MutableLiveData<Boolean?> = refreshEvent

    fun getRefreshEvent(): MutableLiveData<Boolean?> = refreshEvent

    fun getBookingsEvent(): MutableLiveData<Boolean?> = bookingsEvent

    fun bookingsUpdated(): MutableLiveData<Boolean?> = bookingsEvent
}
