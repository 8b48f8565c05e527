package app.servicedialog

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Holds the submit-enabled flag and the visibility flags for the miles and date fields.
 */
class AccountViewModel : ViewModel() {

    val submitEnabled = MutableLiveData<Boolean>()
    val milesVisible = MutableLiveData<Boolean>()
    val dateVisible = MutableLiveData<Boolean>()

}
