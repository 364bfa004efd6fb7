/*
 * Looks up the declared field named head on the cached class and makes it accessible, yielding
 * null when that class is absent or the reflective lookup fails.
 */
package com.amplitude

import java.lang.reflect.AccessibleObject

object HeadFieldAccessor : () -> AccessibleObject? {
    override fun invoke(): AccessibleObject? {
        return ReflectionCache.headClass.value?.let {
            runCatching {
                it.getDeclaredField("head").apply { isAccessible = true }
            }.getOrNull()
        }
    }
}
