package com.amplitude

/**
 * What storage serializes through packFn.
 */
typealias StorableEvent = ReplayEvent
