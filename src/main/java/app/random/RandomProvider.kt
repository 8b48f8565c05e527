package app.random

import java.util.Random

/**
 * A RandomSource that draws from the java.util.Random its subclass supplies.
 */
abstract class RandomProvider : RandomSource() {

    abstract fun getRandom(): Random

    /**
     * A full 32-bit draw from the supplied Random.
     */
    override fun nextBits(): Int = getRandom().nextInt()

    /**
     * until must be above 0, else java.util.Random throws IllegalArgumentException.
     */
    override fun nextIntUntil(until: Int): Int = getRandom().nextInt(until)
}
