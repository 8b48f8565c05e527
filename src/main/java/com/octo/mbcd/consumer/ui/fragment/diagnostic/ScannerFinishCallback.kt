/*
 * Lets scan completion be passed around as a function of two Ints, a String and an Int. invoke
 * casts the stored receiver back to the fragment and forwards everything to
 * handleScanCompleteStatic, returning Unit.
 */
package com.octo.mbcd.consumer.ui.fragment.diagnostic

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to DiagnosticScanFragment.onScannerFinish
internal class ScannerFinishCallback(fragment: DiagnosticScanFragment)
    : FunctionReferenceImpl(4, fragment, DiagnosticScanFragment::class.java, "onScannerFinish", "onScannerFinish(IILjava/lang/String;I)V", 0),
      (Int, Int, String, Int) -> Any? {
    override fun invoke(p1: Int, p2: Int, p3: String, p4: Int): Unit {
        DiagnosticScanFragment.handleScanCompleteStatic(
            receiver as DiagnosticScanFragment, p1, p2, p3, p4
        )
    }
}
