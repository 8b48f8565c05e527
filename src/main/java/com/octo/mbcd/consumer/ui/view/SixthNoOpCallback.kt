/*
 * Singleton no-argument callback whose invoke does nothing when called.
 */
package com.octo.mbcd.consumer.ui.view

internal object SixthNoOpCallback : () -> Unit {

    override fun invoke(): Unit {
    }

}
