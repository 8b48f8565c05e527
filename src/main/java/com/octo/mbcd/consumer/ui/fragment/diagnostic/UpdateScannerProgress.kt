/*
 * Animates the fragment's scan percentage one step per loop pass, then reports through the
 * callback; being a suspend function, it has to run inside a coroutine.
 */
package com.octo.mbcd.consumer.ui.fragment.diagnostic

import android.widget.TextView
import java.util.Random
import kotlinx.coroutines.delay
import com.octo.mbcd.consumer.R

// Counts the shown percentage up from startProgress to endProgress with random pauses,
// then hands the end values to the callback.
internal class UpdateScannerProgress(
    private val startProgress: Int,
    private val endProgress: Int,
    private val fragment: DiagnosticScanFragment,

    private val delayBound: Int,
    private val callback: (Int, Int, String, Int) -> Unit,
    private val secondInt: Int,
    private val label: String,
    private val lastInt: Int,
) {
    internal suspend operator fun invoke() {
        // The end is exclusive. With start 0, end 3 and a stored progress of 0, the text shows 1%
        // and then 2%, while endProgress itself reaches only the callback. If start is not below
        // end, the callback fires at once.
        for (currentProgress in startProgress until endProgress) {
            val current = currentProgress
            val actual = fragment.getProgress()

            // Progress never moves backward: steps at or below the stored value skip the update
            // but still pause.
            if (current > actual) {
                fragment.setProgress(current)
                val p = fragment.findViewCached<TextView?>(R.id.scanProgressPercent)
                p?.text = "${current}%"
            }

            // delayBound has to be positive, because nextInt rejects zero or less; each pause
            // lasts from 0 to delayBound minus 1 milliseconds.
            var delayMillis = Random().nextInt(delayBound)
            delay(delayMillis.toLong())
        }

        callback(endProgress, secondInt, label, lastInt)
    }
}
