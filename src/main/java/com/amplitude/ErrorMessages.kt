package com.amplitude

/**
 * Fixed log messages of the Compose capture.
 */
internal object ErrorMessages {
    /**
     * One lambda instance, created once and shared by every log call.
     */
    val snapshotFailed: () -> String = ConstantStringLambda("Failed to render the composition snapshot")
}
