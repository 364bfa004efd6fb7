package com.amplitude

import com.amplitude.common.Logger
import java.util.concurrent.ConcurrentHashMap

/**
 * Capture timings kept only while the replay's logger is at DEBUG: whole captures, and how long
 * the node of each view class took to build.
 */
internal object SnapshotPerf {
    /**
     * While this is null, isEnabled is false and no timings are kept.
     */
    var logger: AdvancedLogger? = null
    var totalCaptureMs = 0f
    var captureCount = 0
    var processCount = 0

    /**
     * Build times of the nodes of captures not yet processed, by node id.
     */
    private val pendingMillis = ConcurrentHashMap<Int, Double>()
    private val stats = LinkedHashMap<String, ViewStat>()
    val viewStats: Map<String, ViewStat>
        get() = stats

    val isEnabled: Boolean
        get() = logger?.isEnabled(Logger.LogMode.DEBUG) == true

    /**
     * Notes how long the node [nodeId] took to build; [record] adds it to its view class.
     */
    fun time(
        nodeId: Int,
        millis: Double,
    ) {
        // If a node id is timed twice before record, only the latest time is kept.
        pendingMillis[nodeId] = millis
    }

    /**
     * Adds the build time of each node of the processed tree to the stats of its view class.
     */
    fun record(rootNode: SemanticsNode) {
        // The walk is breadth-first over the whole tree, so every node's pending time is looked up
        // once.
        val queue = ArrayDeque(listOf(rootNode))
        while (queue.isNotEmpty()) {
            val node = queue.removeFirst()
            // remove makes each time count once. Times for nodes never reached by a recorded tree
            // stay pending.
            pendingMillis.remove(node.nodeId)?.let { millis ->
                val stat = stats.getOrPut(node.viewClassName) { ViewStat(node.viewClassName) }
                stat.count++
                stat.totalMillis += millis
            }
            queue.addAll(node.childNodes)
        }
    }
}
