/*
 * Collects class-to-lambda initializers, then build turns them into a ViewModelFactory.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import kotlin.reflect.KClass

class ViewModelFactoryBuilder {

    private val initializers = mutableListOf<Initializer<*>>()

    /**
     * build copies the list into an array, so later addInitializer calls do not change an already
     * built factory.
     */
    fun build() = ViewModelFactory(*initializers.toTypedArray())

    fun <VM : ViewModel> addInitializer(
        clazz: KClass<VM>,
        initializer: (Extras) -> VM
    ) {
        initializers += Initializer(clazz.java, initializer)
    }
}
