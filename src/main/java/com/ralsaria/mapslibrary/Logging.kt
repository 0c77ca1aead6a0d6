package com.ralsaria.mapslibrary

import android.util.Log

/**
 * The message lambda is evaluated only here; the tag is the receiver's runtime class name.
 */
fun Any.logError(message: () -> String) {
    Log.e(javaClass.name, message())
}

fun Any.logWarning(message: () -> String) {
    // Does nothing; only errors are written to the log.
}

fun Any.logDebug(message: () -> String) {
    // Does nothing; only errors are written to the log.
}

/** The same calls with the source passed first, as in `logError(this) { "…" }`. */
@JvmName("logErrorFrom")
fun logError(source: Any, message: () -> String) = source.logError(message)

@JvmName("logWarningFrom")
fun logWarning(source: Any, message: () -> String) = source.logWarning(message)

@JvmName("logDebugFrom")
fun logDebug(source: Any, message: () -> String) = source.logDebug(message)
