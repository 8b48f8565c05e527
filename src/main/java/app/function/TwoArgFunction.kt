/*
 * Declares a two-argument callable whose single method, invoke2, returns R.
 */
package app.function

interface TwoArgFunction<P1, P2, R> : Function<R> {
    fun invoke2(p1: P1, p2: P2): R
}
