package com.octo.mbcd.consumer.ui.fragment.diagnostic

import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService

// Runs once the VIN analysis has answered: moves the progress on and lets the service continue.
internal class StartScanAfterVinAnalysis(private val fragment: DiagnosticScanFragment) {
    internal fun invoke() {
        // Counts up toward 51 from whatever the fragment shows now. It is started before the scan
        // so both run together.
        fragment.updateScanner(fragment.getProgress(), 51, 20, ScannerFinishRelay(fragment))
        EasyDiagConnectionService.startScan(fragment.requireContext())
    }
}
