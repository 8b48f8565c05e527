/*
 * A list of service type items; being an ArrayList subclass, Gson can read a top-level JSON array
 * straight into it.
 */
package com.octo.mbcd.consumer.model

class GetServiceTypeResponse : ArrayList<GetServiceTypeResponseItem>() {
    override val size: Int
        get() = super.size

    override fun contains(element: GetServiceTypeResponseItem): Boolean {
        return super.contains(element)
    }

    override fun indexOf(element: GetServiceTypeResponseItem): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: GetServiceTypeResponseItem): Int {
        return super.lastIndexOf(element)
    }

    /**
     * remove takes an element and removeAt an index; each override here just calls the ArrayList
     * version.
     */
    override fun remove(element: GetServiceTypeResponseItem): Boolean {
        return super.remove(element)
    }

    override fun removeAt(index: Int): GetServiceTypeResponseItem {
        return super.removeAt(index)
    }
}
