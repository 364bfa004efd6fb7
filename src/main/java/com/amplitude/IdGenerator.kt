package com.amplitude

import java.util.concurrent.atomic.AtomicInteger

/**
 * Process-wide node ids, starting above MobileNodeTree's fixed ids.
 */
object IdGenerator {
    /**
     * The first id handed out is styleId() + 1; concurrent callers get distinct ids.
     */
    private val lastId = AtomicInteger(MobileNodeTree.styleId())

    fun nextId(): Int = lastId.incrementAndGet()
}
