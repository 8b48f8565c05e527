package app.function

/**
 * A callback taking one argument, so plain lambdas and function references can be passed.
 */
typealias Callback1<P1, R> = (P1) -> R
