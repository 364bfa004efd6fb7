/*
 * Formats an ARGB int as #RRGGBB and drops the alpha, so 0x80FF0000 becomes #FF0000.
 */
package com.amplitude

object HexColorFormat {
    fun formatHex(argb: Int): String {
        val rgb = argb and 0x00FFFFFF
        return String.format("#%06X", rgb)
    }
}
