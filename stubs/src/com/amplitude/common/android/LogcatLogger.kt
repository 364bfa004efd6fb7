// Stand-in for the maker's helper library com.amplitude.common.android: a Logger writing to android.util.Log.
package com.amplitude.common.android

import android.util.Log
import com.amplitude.common.Logger

class LogcatLogger(
    override var logMode: Logger.LogMode = Logger.LogMode.INFO,
    private val tag: String = "SessionReplay",
) : Logger {
    override fun debug(message: String) {
        if (isEnabled(Logger.LogMode.DEBUG)) Log.d(tag, message)
    }

    override fun info(message: String) {
        if (isEnabled(Logger.LogMode.INFO)) Log.i(tag, message)
    }

    override fun warn(message: String) {
        if (isEnabled(Logger.LogMode.WARN)) Log.w(tag, message)
    }

    override fun error(message: String) {
        if (isEnabled(Logger.LogMode.ERROR)) Log.e(tag, message)
    }
}
