/*
 * Decides whether a view is masked and caches each MaskPlan under a caller-supplied id, keeping at
 * most 1,000 entries in LRU order. resolveMask reuses a cached plan when its mode, its age and the
 * view's visibility allow it. Otherwise it derives a mask role and stores a fresh plan, and every
 * plan shares one lazily created bitmap pool. idForNode assigns ids keyed by object identity.
 */
package com.amplitude

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.collection.LruCache
import com.amplitude.android.sessionreplay.config.MaskLevel
import com.amplitude.android.sessionreplay.config.PrivacyConfig

class ViewPrivacyResolver(
    internal var privacyConfig: PrivacyConfig,
    internal val logger: AdvancedLogger
) {
    // Mask plans cached by the caller-supplied id
    internal val viewCache = LruCache<Int, SnapshotProvider>(maxSize = 1_000)
    /**
     * The bitmap pool is created on first resolve and then shared by all plans.
     */
    internal val lazyBitmapPool = lazy(MemoryCacheFactory)
    private val visibilityChecker = VisibilityChecker()

    /**
     * Resolves the mask plan for the given view, reusing the cached plan
     * for the id while it is still valid for its mode.
     */
    fun resolveMask(view: View, semanticsId: Int, rawUnmaskTag: String?): MaskPlan {

        // An entry that is not a MaskPlan counts as a miss and is replaced below.
        val cachedPlan = viewCache.get(semanticsId) as? MaskPlan
        val isVisible = visibilityChecker.isVisible(view)
        if (cachedPlan != null) {

            val timeSinceCreation = System.currentTimeMillis() - cachedPlan.createdAt

            val reuse = when (cachedPlan.mode) {

                // The plan is reused while the view is hidden or while its age is within its
                // timeout. With a timeout of 500, age 400 reuses the plan, and age 600 rebuilds it
                // for a visible view.
                MaskMode.Occlusion -> {
                    !isVisible ||
                        System.currentTimeMillis() - cachedPlan.createdAt <= cachedPlan.timeout
                }

                // Metadata plans are reused only while the view is hidden.
                MaskMode.Metadata -> !isVisible

                // These plans expire after one second, whatever the visibility.
                MaskMode.Geometry,
                MaskMode.SimpleFill -> {
                    timeSinceCreation <= 1000
                }

                else -> true
            }
            if (reuse) {
                return cachedPlan
            }
        }

        // An explicit tag overrides the level. Otherwise CONSERVATIVE masks web views and every
        // TextView, MEDIUM masks web views and EditText, LIGHT masks only web views, and a null
        // level masks nothing.
        val maskRole =
            when {
                rawUnmaskTag == "amp-unmask" -> false
                rawUnmaskTag == "amp-mask" -> true
                else ->
                    when (privacyConfig.maskLevel) {
                        MaskLevel.LIGHT ->
                            WebViewDetector.isWebView(view)
                        MaskLevel.MEDIUM ->
                            WebViewDetector.isWebView(view) || view is EditText
                        MaskLevel.CONSERVATIVE ->
                            WebViewDetector.isWebView(view) || view is EditText || view is TextView
                        null -> false
                    }
            }

        val plan =
            MaskPlan(
                view = view,
                sessionReplayLogger = logger,
                bitmapPool = lazyBitmapPool.value,
                maskRole = maskRole,
                createdAt = System.currentTimeMillis()
            )

        viewCache.put(semanticsId, plan)
        return plan
    }

    private val idMap by lazy(LinkedHashMapFactory)

    fun idForNode(node: Any, function: ((Int) -> Unit)?): Int {
        // The identity hash, not equals, picks the key, and the callback fires only when a new id
        // is generated.
        return idMap.getOrPut(System.identityHashCode(node)) {
            IdGenerator.nextId().also { function?.invoke(it) }
        }
    }
}
