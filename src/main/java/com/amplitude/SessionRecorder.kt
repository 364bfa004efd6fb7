package com.amplitude

import android.content.res.Resources
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.geometry.Offset
import androidx.core.view.children

/**
 * Turns one View of the capture walk into its node, under the privacy rules, and names the
 * children to walk next. WebViews are captured as boxes only; [SessionState] also records their
 * pages.
 */
internal open class SessionRecorder(
    protected val logger: AdvancedLogger,
    protected val privacyResolver: ViewPrivacyResolver,
    protected val blockFactory: () -> ReplayComponent,
) {
    /**
     * Builds the node of [item]'s view and adds it to the parent's node. A view's own mask tag
     * wins over the one its parent passes down; a blocked view becomes a placeholder with nothing
     * under it.
     */
    fun buildViewNode(item: ViewHierarchyNode): Pair<SemanticsNode, List<HierarchyNode>> {
        // 0 means timing is off, and then no sample is recorded for this node.
        val startNanos = if (SnapshotPerf.isEnabled) System.nanoTime() else 0L
        val view = item.view
        val nodeId = privacyResolver.idForNode(view, null)
        // The first tag in TAGS order (MASK, UNMASK, BLOCK) that the view has wins. Without one,
        // the parent's mask applies.
        val mask = TAGS.firstOrNull { view.hasTag(it) } ?: item.parent?.mask
        // A window's root is placed on the screen, any other view in its parent.
        val location =
            if (item.parent == null) {
                IntArray(2).also { view.getLocationOnScreen(it) }
            } else {
                intArrayOf(view.left, view.top)
            }

        val (node, children) =
            if (mask == BLOCK) {
                // No children are returned, so nothing under a blocked view is walked or recorded.
                blockFactory().placeholder(view, nodeId, location[0], location[1]) to emptyList()
            } else {
                buildContentNode(view, nodeId, mask, location)
            }
        // A root has no parent, so it is only returned, never added.
        item.parent?.addChild(node)
        if (startNanos != 0L) {
            // Nanoseconds to milliseconds: 2,500,000 ns gives 2.5 ms.
            SnapshotPerf.time(nodeId, (System.nanoTime() - startNanos) / 1_000_000.0)
        }
        return node to children
    }

    private fun buildContentNode(
        view: View,
        nodeId: Int,
        mask: String?,
        location: IntArray,
    ): Pair<SemanticsNode, List<HierarchyNode>> {
        val plan = privacyResolver.resolveMask(view, nodeId, mask)
        val textView = view as? TextView
        val node =
            SemanticsNode(
                nodeId = nodeId,
                viewClassName = view.javaClass.name,
                viewId = resourceName(view),
                text = textView?.text?.let { hideIfMasked(it, plan) },
                // The recorded page of a WebView is attached under its node as an iframe document.
                tagName = if (plan.mode == MaskMode.WebContent) "iframe" else "div",
                x = location[0],
                y = location[1],
                width = view.width,
                height = view.height,
                // A scrolled container shifts its children; MobileNodeConverter offsets and clips
                // by it. A leaf's scroll only moves its own drawing (a TextView's text).
                paddingLeft = if (view is ViewGroup) view.scrollX else 0,
                paddingTop = if (view is ViewGroup) view.scrollY else 0,
                transform = view.matrix.takeUnless { it.isIdentity }?.let { Matrix(it) },
                backgroundColor = (view.background as? ColorDrawable)?.color,
                hint = textView?.hint?.let { hideIfMasked(it, plan) },
                alpha = view.alpha,
                mask = mask,
                isClipChildren = (view as? ViewGroup)?.clipChildren ?: false,
            )
        // The plan rides on transient props, which the diff ignores.
        node.transientProps.snapshotProvider = plan
        if (plan.mode == MaskMode.WebContent) {
            // WebContent must be resolved only for WebViews, or this cast throws.
            onWebView(view as WebView, nodeId)
        }

        val children: List<HierarchyNode> =
            when {
                // Compose draws no child Views: its layout nodes are walked instead.
                AndroidComposeViewLoader()?.isInstance(view) == true ->
                    LayoutNodeReflection.getRootOrNull(view)?.let { listOf(LayoutNodeEntry(it, node, 0, Offset.Zero)) }
                        ?: emptyList()
                // A page is recorded by the page itself, not through the WebView's child Views.
                view is WebView -> emptyList()
                // Only VISIBLE children are walked. INVISIBLE and GONE ones are skipped, along
                // with their subtrees.
                view is ViewGroup -> view.children.filter { it.isVisible }.map { ViewHierarchyNode(it, node) }.toList()
                else -> emptyList()
            }
        return node to children
    }

    /**
     * Called for each WebView whose page may be recorded (not masked), with its node's id.
     */
    protected open fun onWebView(
        webView: WebView,
        nodeId: Int,
    ) = Unit

    /**
     * A masked view's text is replaced by as many '*', so only its length is kept.
     */
    private fun hideIfMasked(
        text: CharSequence,
        plan: MaskPlan,
    ): String = if (plan.maskRole) "*".repeat(text.length) else text.toString()

    /**
     * The full resource name ("package:id/name") of the view's id; null without an id, or for an
     * id made in code, which has no resource name.
     */
    private fun resourceName(view: View): String? {
        if (view.id == View.NO_ID) return null
        return try {
            view.resources.getResourceName(view.id)
        } catch (e: Resources.NotFoundException) {
            null
        }
    }

    companion object {
        const val MASK = "amp-mask"
        const val UNMASK = "amp-unmask"
        const val BLOCK = "amp-block"

        /** The tags SessionReplay.mask, unmask and block set on a view. */
        val TAGS = listOf(MASK, UNMASK, BLOCK)
    }
}
