package ble

/**
 * The device facade under the name the task classes of ble_easydiag_device import.
 */
typealias NebulaApi = app.ble.DeviceApi
