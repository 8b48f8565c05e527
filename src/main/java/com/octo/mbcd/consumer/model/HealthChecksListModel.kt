/*
 * Wraps a mutable, initially empty list of health checks as one Serializable object.
 */
package com.octo.mbcd.consumer.model

import java.io.Serializable

data class HealthChecksListModel(
    var checkList: MutableList<HealthCheckModel> = mutableListOf()
) : Serializable
