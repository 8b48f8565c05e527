/*
 * Holds one health check result, with an alert level that defaults to NONE. It is Serializable, so
 * instances can be passed whole as Java objects.
 */
package com.octo.mbcd.consumer.model

import java.io.Serializable
import java.util.Date

data class HealthCheckModel(
    var checkName: String = "",
    var date: Date? = null,
    var alert: Alert = Alert.NONE,
    var problem: String = "",
    var value: String = "",
    var icon: Int = 0
) : Serializable {

    enum class Alert {
        CRITICAL, LOW, NONE
    }
}
