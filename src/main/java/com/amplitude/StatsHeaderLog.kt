/*
 * One shared lazy message that heads the list of slowest view classes.
 */
package com.amplitude

object StatsHeaderLog : () -> String {
    override fun invoke(): String = "Slowest views (average ms per capture):"
}
