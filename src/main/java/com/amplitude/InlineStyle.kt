/*
 * Inline style as a mutable map of string keys to nullable values.
 */
package com.amplitude

typealias InlineStyle = MutableMap<String, Any?>
