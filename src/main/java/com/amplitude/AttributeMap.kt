/*
 * Maps attribute names to values for a node; values may be null.
 */
package com.amplitude

typealias AttributeMap = MutableMap<String, Any?>
