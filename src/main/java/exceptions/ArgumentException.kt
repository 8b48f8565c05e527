package exceptions

/** An invalid argument, naming the parameter it was passed for. */
class ArgumentException(message: String, val paramName: String) : IllegalArgumentException(message)
