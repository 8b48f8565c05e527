package com.octo.mbcd.consumer.ui.fragment.diagnostic

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Binds the same onScannerFinish target as the other forwarders; each instance captures one
 * fragment as its receiver.
 */
internal class ScanFinishForwarderWb(fragment: DiagnosticScanFragment)
    : FunctionReferenceImpl(4, fragment, DiagnosticScanFragment::class.java, "onScannerFinish", "onScannerFinish(IILjava/lang/String;I)V", 0),
      (Int, Int, String, Int) -> Any? {
    /**
     * Forwards all four arguments unchanged, in order, to the static completion handler with the
     * bound fragment.
     */
    override fun invoke(p1: Int, p2: Int, p3: String, p4: Int): Unit {
        DiagnosticScanFragment.handleScanCompleteStatic(
            receiver as DiagnosticScanFragment, p1, p2, p3, p4
        )
    }
}
