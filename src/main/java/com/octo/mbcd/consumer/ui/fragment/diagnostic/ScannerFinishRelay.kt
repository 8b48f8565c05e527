/*
 * Adapts the fragment's onScannerFinish to the four-argument function type that scanner progress
 * callbacks take, so a relay can be passed wherever such a lambda is expected.
 */
package com.octo.mbcd.consumer.ui.fragment.diagnostic

// Forwards the end of the scanner progress to the fragment.
internal class ScannerFinishRelay(private val receiver: DiagnosticScanFragment) : (Int, Int, String, Int) -> Unit {
    fun dispatchScannerFinish(currentProgress: Int, max: Int, s: String, timeElapseInSeconds: Int) {
        receiver.onScannerFinish(currentProgress, max, s, timeElapseInSeconds)
    }

    /**
     * Calling the relay as a function forwards all four values unchanged through
     * dispatchScannerFinish.
     */
    override fun invoke(currentProgress: Int, max: Int, s: String, timeElapseInSeconds: Int) {
        dispatchScannerFinish(currentProgress, max, s, timeElapseInSeconds)
    }
}
