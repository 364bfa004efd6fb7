package com.amplitude

// Class lookup for androidx.compose.ui.graphics.Canvas
internal val canvasClassLookup = lazy {
    runCatching {
        Class.forName("androidx.compose.ui.graphics.Canvas")
    }.getOrNull()
}
