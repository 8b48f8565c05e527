/*
 * Writable Extras that starts with the entries of initialExtras copied into its own map. put then
 * adds or replaces a value by key.
 */
package app.viewmodel

class MutableExtras(initialExtras: Extras) : Extras() {
    init {
        values += initialExtras.values
    }

    override fun <T> getValue(key: ExtrasKey<T>): T? {
        @Suppress("UNCHECKED_CAST")
        return values[key] as T?
    }

    fun <T> put(key: ExtrasKey<T>, value: T) {
        values[key] = value
    }
}
