/*
 * A fixed log message saying that memory recovered and recording resumes.
 */
package com.amplitude

object MemoryRecoveredLog : () -> String {
    override fun invoke(): String = "Memory recovered: recording resumes."
}
