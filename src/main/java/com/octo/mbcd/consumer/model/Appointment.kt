/*
 * Serializable appointment record whose mutable fields default to null or false.
 */
package com.octo.mbcd.consumer.model

import java.io.Serializable
import java.util.Date

data class Appointment(
        var id: String? = null,
        var appointment: String? = null,
        var date: Date? = null,
        var pending: Boolean = false,
) : Serializable
