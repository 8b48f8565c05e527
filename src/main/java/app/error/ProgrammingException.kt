package app.error

/** Thrown when a firmware programming step is refused by the device. */
class ProgrammingException(message: String) : Exception(message)
