/*
 * Declares a four-argument callable that returns R and extends Kotlin's Function.
 */
package app.function

interface FourArgFunction<P1, P2, P3, P4, R> : Function<R> {
    fun invoke(p1: P1, p2: P2, p3: P3, p4: P4): R
}
