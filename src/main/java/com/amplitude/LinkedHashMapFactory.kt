/*
 * Creates a fresh, empty, insertion-ordered Int-to-Int map for lazy initialization.
 */
package com.amplitude

internal object LinkedHashMapFactory : () -> LinkedHashMap<Int, Int> {
    override fun invoke(): LinkedHashMap<Int, Int> = LinkedHashMap()
}
