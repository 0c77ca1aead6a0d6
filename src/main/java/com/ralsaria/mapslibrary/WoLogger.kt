package com.ralsaria.mapslibrary

/**
 * Logs for an owner; the message lambda is evaluated only when the level is written.
 */
object WoLogger {
    fun logError(owner: Any, message: () -> String) = owner.logError(message)

    fun logWarning(owner: Any, message: () -> String) = owner.logWarning(message)

    fun logDebug(owner: Any, message: () -> String) = owner.logDebug(message)
}
