/*
 * Abstract random source whose companion Default forwards both calls to one platform-supplied
 * instance, so RandomSource.nextBits() works without picking an implementation.
 */
package app.random

import app.platform.platformSupport
import java.io.Serializable

abstract class RandomSource {

    abstract fun nextBits(): Int
    abstract fun nextIntUntil(until: Int): Int

    companion object Default : RandomSource(), Serializable {

        /**
         * Created once, when the companion is first initialized.
         */
        private val instance: RandomSource = platformSupport.defaultRandom()

        override fun nextBits(): Int {
            return instance.nextBits()
        }

        override fun nextIntUntil(until: Int): Int {
            return instance.nextIntUntil(until)
        }
    }
}
