/*
 * A test logger that keeps every message, at every level, in a synchronized list and counts the
 * messages containing a given text. It also offers a polling helper that tests use to wait for
 * work done on other threads.
 */
package com.amplitude

import com.amplitude.common.Logger
import java.util.Collections

/** Keeps every message, at every level. */
class RecordingLogger : Logger {
    override var logMode = Logger.LogMode.DEBUG
    private val messages: MutableList<String> = Collections.synchronizedList(mutableListOf())

    override fun debug(message: String) {
        messages += message
    }

    override fun info(message: String) = debug(message)

    override fun warn(message: String) = debug(message)

    override fun error(message: String) = debug(message)

    /**
     * Iterating a synchronized list needs its lock, because messages may still be added from
     * background threads.
     */
    fun count(text: String): Int = synchronized(messages) { messages.count { text in it } }

    fun has(text: String): Boolean = count(text) > 0
}

/** Polls [condition] for up to ten seconds. */
fun waitFor(condition: () -> Boolean): Boolean {
    // The condition is checked every 20 ms and gives up with false after 10 s.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(20)
    }
    return true
}
