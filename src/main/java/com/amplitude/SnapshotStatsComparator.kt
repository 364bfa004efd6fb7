package com.amplitude

/**
 * Orders view classes by average build time, the slowest first.
 */
internal class SnapshotStatsComparator : Comparator<ViewStat> {
    /**
     * Comparing b to a sorts descending: averages of 3 ms and 1 ms put the 3 ms class first.
     */
    override fun compare(
        a: ViewStat,
        b: ViewStat,
    ): Int = (b.totalMillis / b.count).compareTo(a.totalMillis / a.count)
}
