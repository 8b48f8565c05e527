/*
 * Declares a single callback through which errors are reported.
 */
package viewmodel

interface ErrorListener {
    fun onError(throwable: Throwable)
}
