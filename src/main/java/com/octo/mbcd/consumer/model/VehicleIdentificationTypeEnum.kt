/*
 * Four vehicle identification cases, each with an explicit integer code 1 through 4.
 */
package com.octo.mbcd.consumer.model

enum class VehicleIdentificationTypeEnum(val value: Int = 1) {
	VIN_Read_AutoSelected(1),
	VIN_Read_ManualSelected(2),
	VIN_NotRead_AutoSelected(3),
	VIN_NotRead_ManualSelected(4)
}
