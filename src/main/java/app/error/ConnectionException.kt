package app.error

/** Thrown when a command is sent while the device is not connected. */
class ConnectionException(message: String = "Device not connected") : Exception(message)
