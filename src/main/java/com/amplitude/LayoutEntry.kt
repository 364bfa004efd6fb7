/*
 * Another name for HierarchyNode, the item of the capture walk.
 */
package com.amplitude

typealias LayoutEntry = HierarchyNode
