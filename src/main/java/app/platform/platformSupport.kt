package app.platform

import app.random.RandomSource
import app.random.threadlocal.ThreadLocalRandomSource

/**
 * What this platform provides to the random sources.
 */
object platformSupport {
    /**
     * Each call builds a new source; nothing is cached here.
     */
    fun defaultRandom(): RandomSource = ThreadLocalRandomSource()
}
