/*
 * Wraps a fixed string as a function that always returns it.
 */
package com.amplitude

internal class ConstantStringLambda(
    private val value: String
) : () -> String {
    override fun invoke(): String = value
}
