package com.amplitude

/**
 * The name SessionReplay and the capture classes use for the logging wrapper.
 */
typealias Logger2 = AdvancedLogger
