/*
 * A fixed log message stating that nothing changed since the last snapshot.
 */
package com.amplitude

object NoChangesLog : () -> String {
    override fun invoke(): String = "No changes since the last snapshot."
}
