package com.octo.mbcd.consumer.model

/**
 * The overrides only call ArrayList, so behaviour matches a plain ArrayList of MessageItem.
 */
class GetMessageResponse() : ArrayList<MessageItem>() {
    /**
     * Returns true if the list contains [item].
     */
    override fun contains(item: MessageItem): Boolean {
        return super.contains(item)
    }


    /**
     * Returns first index of [item], or -1 if the list does not contain it.
     */
    override fun indexOf(item: MessageItem): Int {
        return super.indexOf(item)
    }


    /**
     * Returns last index of [item], or -1 if the list does not contain it.
     */
    override fun lastIndexOf(item: MessageItem): Int {
        return super.lastIndexOf(item)
    }

    /**
     * Removes an element from the list.
     */
    override fun remove(element: MessageItem): Boolean {
        // Removes the first equal element only and returns false when none is found.
        return super.remove(element)
    }


    /**
     * Removes an element at the specified [index] from the list.
     */
    override fun removeAt(index: Int): MessageItem {
        // Out-of-range index throws instead of returning null.
        return super.removeAt(index)
    }
}
