/*
 * Holds the repository, Room database and error listener handed in by subclasses, all nullable,
 * and routes errors to the listener.
 */
package viewmodel

import androidx.lifecycle.ViewModel

import app.roomdb.RoomDataBaseImplementation

import com.octo.mbcd.consumer.api.ApiRepository

abstract class BaseViewModel : ViewModel {
    /**
     * JvmName keeps this property's getter from clashing on the JVM with getRepository();
     * roomDataBase below does the same against getRoomDataBase().
     */
    @get:JvmName("repository")
    val repository: ApiRepository?
    val roomDatabase: RoomDataBaseImplementation?
    private val errorListener: ErrorListener?

    constructor(
        repository: ApiRepository?,
        roomDatabase: RoomDataBaseImplementation?,
        errorListener: ErrorListener?
    ) {
        this.repository = repository
        this.roomDatabase = roomDatabase
        this.errorListener = errorListener
    }

    /**
     * Does nothing when no listener was given.
     */
    fun handleError(error: Throwable) {
        errorListener?.onError(error)
    }

    fun onError(error: Throwable) = handleError(error)

    val roomDataBase: RoomDataBaseImplementation?
        @JvmName("roomDataBase") get() = roomDatabase

    fun getRoomDataBase(): RoomDataBaseImplementation? = roomDatabase

    fun getRepository(): ApiRepository? = repository
}
