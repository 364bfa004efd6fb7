/*
 * Three memory levels declared in order UNKNOWN, LOW, OK, so their ordinals are 0 to 2.
 */
package com.amplitude

enum class MemoryLevel {
    UNKNOWN,
    LOW,
    OK,
}
