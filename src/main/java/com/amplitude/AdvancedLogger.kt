/*
 * Every level goes through one emit path, and the logInfo, logWarn, logError and logException
 * names are aliases for the shorter methods. The Throwable overloads log at ERROR with the stack
 * trace appended after the message.
 */
package com.amplitude

import com.amplitude.common.Logger

/**
 * Wraps the host's [Logger] (which may be null) and builds each message only when its level is
 * enabled. Messages are `() -> String` so unlogged text costs no formatting.
 */
class AdvancedLogger(val logger: Logger?) {
    fun isEnabled(mode: Logger.LogMode): Boolean = logger?.isEnabled(mode) ?: false

    private fun emit(
        mode: Logger.LogMode,
        message: () -> String,
    ) {
        // With a null logger every message is dropped and its lambda is never called.
        val sink = logger ?: return
        if (!sink.isEnabled(mode)) return
        when (mode) {
            Logger.LogMode.DEBUG -> sink.debug(message())
            Logger.LogMode.INFO -> sink.info(message())
            Logger.LogMode.WARN -> sink.warn(message())
            // OFF is routed to error so the when covers every mode; it only emits when the logger
            // reports OFF as enabled.
            Logger.LogMode.ERROR, Logger.LogMode.OFF -> sink.error(message())
        }
    }

    fun log(message: () -> String) = emit(Logger.LogMode.DEBUG, message)

    fun log(
        e: Throwable,
        message: () -> String,
    ) = emit(Logger.LogMode.ERROR) { "${message()}\n${e.stackTraceToString()}" }

    fun debug(message: String) = emit(Logger.LogMode.DEBUG) { message }

    fun info(message: () -> String) = emit(Logger.LogMode.INFO, message)

    fun logInfo(message: () -> String) = info(message)

    fun warn(message: () -> String) = emit(Logger.LogMode.WARN, message)

    fun logWarn(message: () -> String) = warn(message)

    fun error(message: String) = emit(Logger.LogMode.ERROR) { message }

    fun error(message: () -> String) = emit(Logger.LogMode.ERROR, message)

    fun logError(message: () -> String) = error(message)

    fun logError(
        e: Throwable,
        message: () -> String,
    ) = log(e, message)

    fun logException(
        e: Throwable,
        message: () -> String,
    ) = log(e, message)
}
