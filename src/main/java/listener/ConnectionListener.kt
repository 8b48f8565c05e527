package listener

/**
 * A client bound to EasyDiagConnectionService. The service keeps the bound client and drops it on
 * unbind.
 */
interface ConnectionListener
