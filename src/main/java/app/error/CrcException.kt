package app.error

/** Thrown when a device response fails its CRC check. */
class CrcException(message: String = "CRC error validating data packet") : Exception(message)
