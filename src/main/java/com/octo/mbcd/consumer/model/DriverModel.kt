/*
 * Row data whose type picks header or item layout; new rows default to item, unchecked.
 */
package com.octo.mbcd.consumer.model

data class DriverModel(
    var type: Int = TYPE_ITEM, //Type item
    var id: String = "",
    var name: String = "",
    var isChecked: Boolean = false
) {
    companion object {
        //View types
        const val TYPE_ITEM = 0
        const val TYPE_HEADER = 1
    }
}
