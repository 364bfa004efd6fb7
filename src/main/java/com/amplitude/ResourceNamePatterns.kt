package com.amplitude

/**
 * Turns "com.example:id/login_button" into "login_button": the package, the resource type, then
 * any character that is not a name character are dropped.
 */
object ResourceNamePatterns {
    val firstPass = Regex("^[^:]*:")
    val secondPass = Regex("^[^/]*/")
    val thirdPass = Regex("[^A-Za-z0-9_.-]")
    /**
     * The passes apply in order, and the empty replacement deletes each match.
     */
    const val replacement = ""
}
