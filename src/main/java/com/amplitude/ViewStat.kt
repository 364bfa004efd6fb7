package com.amplitude

/**
 * Time spent building the nodes of one view class, over [count] nodes.
 */
internal class ViewStat(
    val viewClassName: String,
    var count: Int = 0,
    var totalMillis: Double = 0.0,
)
