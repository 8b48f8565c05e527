/*
 * Singleton no-argument callback whose invoke does nothing when called.
 */
package com.octo.mbcd.consumer.ui.view

internal object SeventhNoOpCallback : () -> Unit {

    override fun invoke(): Unit {
    }

}
