// Stand-in for the maker's helper library com.amplitude.common: only the members this project calls.
package com.amplitude.common

/**
 * Log sink. Messages below [logMode] are dropped; OFF drops everything.
 */
interface Logger {
    enum class LogMode {
        DEBUG,
        INFO,
        WARN,
        ERROR,
        OFF,
    }

    var logMode: LogMode

    fun debug(message: String)

    fun info(message: String)

    fun warn(message: String)

    fun error(message: String)

    fun isEnabled(mode: LogMode): Boolean = logMode != LogMode.OFF && mode >= logMode
}
