/*
 * An ArrayList of bookings with an isCached flag. The overridden members only delegate to
 * ArrayList.
 */
package com.octo.mbcd.consumer.model

class BookingsResponse() : ArrayList<Booking>() {
    /**
     * Defaults to false. Nothing in this class sets it.
     */
    var isCached: Boolean = false

    constructor(list: List<Booking>) : this() {
        addAll(list)
    }

    override fun removeAt(index: Int): Booking {
        return super.removeAt(index)
    }

    override val size: Int
        get() = super.size

    override fun contains(element: Booking): Boolean = super.contains(element)

    override fun indexOf(element: Booking): Int = super.indexOf(element)

    override fun lastIndexOf(element: Booking): Int = super.lastIndexOf(element)

    override fun remove(element: Booking): Boolean = super.remove(element)
    //FIXME NEEDS NULLABLES
}
