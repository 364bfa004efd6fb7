/*
 * Gives ReplayEvent a second name; both names denote one type.
 */
package com.amplitude

typealias SnapshotEvent = ReplayEvent
