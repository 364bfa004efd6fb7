/*
 * Loads the Compose host view class by name, yielding null when it is absent.
 */
package com.amplitude

internal object AndroidComposeViewLoader : () -> Class<*>? {
    override fun invoke(): Class<*>? = runCatching { Class.forName("androidx.compose.ui.platform.AndroidComposeView") }.getOrNull()
}
