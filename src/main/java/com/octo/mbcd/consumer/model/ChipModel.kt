/*
 * Mutable id and active flag, defaulting to empty and false.
 */
package com.octo.mbcd.consumer.model

data class ChipModel(var id: String = "", var active: Boolean = false)
