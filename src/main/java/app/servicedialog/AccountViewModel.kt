package app.servicedialog

import androidx.lifecycle.g0_2
import androidx.lifecycle.u_2

/**
 * Holds the submit-enabled flag and the visibility flags for the miles and date fields.
 */
class AccountViewModel : g0_2() {

    val submitEnabled = u_2<Boolean>()
    val milesVisible = u_2<Boolean>()
    val dateVisible = u_2<Boolean>()

}
