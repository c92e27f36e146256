package network.minutes.hardline.hlp

/**
 * Thrown when an operation needs data that is not yet proven synced.
 */
class NeedsSyncException(message: String) : Exception(message)
