package viewmodel

/**
 * The view models take their error listener under this name.
 */
typealias SchedulerProvider = ErrorListener
