package com.amplitude

import android.view.View
import curtains.Curtains
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric makes a new WindowManagerGlobal for each test, while curtains keeps watching the
 * root-view list of the first one it saw. Call before a test makes its windows: this test's
 * WindowManagerGlobal gets that watched list, emptied of earlier tests' windows.
 */
fun useWatchedWindowList() {
    // Touching rootViews makes curtains create its spy, so the lazy instance read below exists.
    Curtains.rootViews
    val spy = Class.forName("curtains.internal.WindowManagerSpy")
    val watched = ReflectionHelpers.getStaticField<Lazy<Any>>(spy, "windowManagerInstance\$delegate").value
    // Emptied so windows of earlier tests don't show up as this test's root views.
    val views = ReflectionHelpers.getField<ArrayList<View>>(watched, "mViews").apply { clear() }
    val current = ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.view.WindowManagerGlobal"), "getInstance")
    ReflectionHelpers.setField(current, "mViews", views)
}
