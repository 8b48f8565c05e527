/*
 * Hands out whatever Random its own Storage instance returns from get().
 */
package app.random

import java.util.Random

class StorageRandom : RandomProvider() {

    private val implStorage = Storage()

    override fun getRandom(): Random {
        return implStorage.get()
    }
}
