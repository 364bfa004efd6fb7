/*
 * Lazily formats one view class's average build time and node count.
 */
package com.amplitude

internal class SlowViewLog(
    private val stat: ViewStat,
    private val avgMs: Double,
) : () -> String {
    override fun invoke(): String = "  ${stat.viewClassName}: ${"%.2f".format(avgMs)} ms over ${stat.count} nodes"
}
