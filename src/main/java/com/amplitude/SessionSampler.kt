package com.amplitude

/**
 * Decides whether a session is recorded: the session id is mixed (SplitMix64's finalizer) into a
 * fraction in [0, 1), and the session is sampled when that fraction is below [sampleRate]. The
 * same id and rate always give the same answer; 0 samples nothing and 1 everything.
 */
class SessionSampler(private val sampleRate: Number) {
    /**
     * Any rate above 1 samples every session, and any rate at or below 0 samples none.
     */
    fun isSampled(sessionId: Long): Boolean = fraction(sessionId) < sampleRate.toDouble()

    private fun fraction(sessionId: Long): Double {
        var z = sessionId + -0x61c8864680b583ebL
        z = (z xor (z ushr 30)) * -0x40a7b892e31b1a47L
        z = (z xor (z ushr 27)) * -0x6b2fb644ecceee15L
        z = z xor (z ushr 31)
        // The top 53 bits fill a double's mantissa exactly, so the fraction is k / 2^53, at most 1
        // - 2^-53.
        return (z ushr 11).toDouble() / (1L shl 53)
    }
}
