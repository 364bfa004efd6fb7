/*
 * Supplies, only when invoked, the message explaining that an invalid session id stops recording.
 */
package com.amplitude

internal object InvalidSessionIdMessage : () -> String {
    override fun invoke(): String =
        "Session is not being recorded due to invalid sessionId. " +
            "sessionId must be a positive integer, usually Date().time."
}
