/*
 * A single shared progress handler given to updateFirmware by FirmwareCheckCallback; progress
 * updates are dropped, and only the completion callback acts.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import com.galradex.nebualasdk.Data.SDKResults.FirmwareProgress

/** Ignores firmware update progress. */
internal val NoOpFirmwareProgressCallback: (FirmwareProgress) -> Unit =
    object : (FirmwareProgress) -> Unit {
        override fun invoke(it: FirmwareProgress) = Unit
    }
