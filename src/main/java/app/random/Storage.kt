package app.random

import java.util.Random

/**
 * Holds one java.util.Random for each thread that asks.
 */
class Storage : ThreadLocal<Random>() {
    /**
     * The first get() on each thread creates that thread's own Random, so no two threads share
     * one.
     */
    override fun initialValue(): Random = Random()
}
