package app.exceptions

/** Thrown when the device has no Bluetooth adapter. */
class BluetoothUnavailableException(message: String) : Exception(message)
