/*
 * Builds ViewModels by finding the initializer whose modelClass equals the requested class and
 * calling its lambda with the given Extras.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ViewModelFactory(
    vararg initializers: Initializer<*>
) : ViewModelProvider.Factory {

    private val initializers = initializers.toList()

    // The provider passes no app Extras: the initializers get the empty set.
    override fun <T : ViewModel> create(modelClass: Class<T>): T = create(modelClass, Extras.EmptyExtras)

    fun <T : ViewModel> create(modelClass: Class<T>, extras: Extras): T {
        // Walks every initializer and runs each one that matches. If two match the same class,
        // both are invoked and the last result wins.
        val viewModel = initializers.fold<Initializer<*>, ViewModel?>(null) { result, item ->
            if (item.modelClass == modelClass) {
                item.initializer.invoke(extras)
            } else result
        }
        // No match throws IllegalArgumentException that names the class.
        requireNotNull(viewModel) { "No initializer set for given class " + modelClass.getName() }
        return viewModel as T
    }
}
