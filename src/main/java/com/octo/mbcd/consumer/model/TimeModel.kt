/*
 * Time slot with flags; hour and minute split its time string.
 */
package com.octo.mbcd.consumer.model

data class TimeModel(

    var id: Int = 0,
    var time: String? = "",
    var active: Boolean = false,
    var selected: Boolean = false

) {

    // time is expected as "HH:mm"
    val hour: String
        get() = time!!.split(":")[0]

    /**
     * Throws if time is null or has no colon.
     */
    val minute: String
        get() = time!!.split(":")[1]

}
