package app.viewmodel

abstract class Extras {

    /**
     * A [MutableMap] with the values stored for the given keys.
     */
    internal val values = mutableMapOf<ExtrasKey<*>, Any?>()

    /**
     * Key for values stored in [Extras].
     */
    interface ExtrasKey<T>

    /**
     * Returns the value for the given [key] or `null`.
     *
     * @param key the key to return the value of
     */
    abstract fun <T> getValue(key: ExtrasKey<T>): T?

    object EmptyExtras : Extras() {
        // Nothing is ever stored here, so every key yields null.
        override fun <T> getValue(key: ExtrasKey<T>) = null
    }
}
