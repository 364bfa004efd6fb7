package com.amplitude

// Reflective accessor for the "element" field of the cached element class
internal val elementFieldAccessor = lazy {
    // Null when no class is cached or the field cannot be found or opened. It is computed once, on
    // first access.
    ReflectionCache.elementClass.value?.let { clazz ->
        runCatching {
            clazz.getDeclaredField("element").apply {
                isAccessible = true
            }
        }.getOrNull()
    }
}
