/*
 * Accepts a TimeModel and ignores it, as a do-nothing handler.
 */
package com.octo.mbcd.consumer.ui.view

import com.octo.mbcd.consumer.model.TimeModel

internal object NoOpTimeModelHandler : (TimeModel) -> Unit {
    override fun invoke(timeModel: TimeModel) {
    }
}
