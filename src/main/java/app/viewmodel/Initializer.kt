/*
 * Pairs a ViewModel class with the lambda that builds it from Extras; ViewModelFactory matches on
 * modelClass.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel

class Initializer<VM : ViewModel>(
    val modelClass: Class<VM>,
    val initializer: (Extras) -> VM
)
