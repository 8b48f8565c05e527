/*
 * Holds one firmware release's key, version text, release date and beta flag as read-only
 * properties; toString yields only the version text.
 */
package com.galradex.nebualasdk.Data

import java.util.Date

class  FirmwareVersion(
        firmwareKey: String,
        version: String,
        releaseDate: Date,
        isBeta: Boolean) {

    val FirmwareKey: String = firmwareKey
    val Version: String = version
    val DateReleased: Date = releaseDate
    val IsBeta: Boolean = isBeta

    override fun toString(): String {
        return Version
    }
}
