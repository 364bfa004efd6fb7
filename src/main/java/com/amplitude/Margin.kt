/*
 * Wraps a single Int margin value; equality compares only that value.
 */
package com.amplitude

data class Margin(
    val value: Int,
)
