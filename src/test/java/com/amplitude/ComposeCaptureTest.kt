/*
 * Checks that SessionReplay turns a Compose screen into a SemanticsNode tree, covering bounds,
 * scroll offset, rendered images, mask modifiers and reuse of cached snapshots. Each test shows
 * Screen in an activity through start. The capture helper then runs captureSnapshot and waits on
 * backgroundProcessor until replayState.lastRootNode holds the processed tree. Nodes are looked up
 * by the name their layoutId gives them, which the tree reports as viewClassName. Images come from
 * each node's renderedStyle, decoded from Base64 into a Bitmap. They are judged loosely, by their
 * share of opaque pixels and their centre colour, not byte for byte.
 */
package com.amplitude

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Looper
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.amplitude.android.sessionreplay.SessionReplay
import com.amplitude.android.sessionreplay.config.MaskLevel
import com.amplitude.android.sessionreplay.config.PrivacyConfig
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

private const val TEXT = "Hello world"

/**
 * SDK_INT is a static field, so the value written here is seen by every thread until it is set
 * back.
 */
private fun setSdk(sdk: Int) = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

/** Each layoutId names its node (the node's viewClassName). */
@Composable
private fun Screen(boxColor: Color) {
    Column {
        BasicText(TEXT, Modifier.layoutId("title"))
        Box(Modifier.layoutId("box").size(40.dp).background(boxColor))
        // The scroll state starts at 25 px, and the first test reads that value back as the node's
        // paddingTop.
        Column(Modifier.layoutId("scroll").height(30.dp).alpha(0.5f).verticalScroll(rememberScrollState(25))) {
            repeat(5) { BasicText("Row $it") }
        }
        // This masking box holds a child marked unmask, so it tests whether an owner's mask
        // overrides the child's own mask.
        Box(Modifier.layoutId("masked").then(MaskModifierElement("amp-mask"))) {
            BasicText(TEXT, Modifier.layoutId("maskedText").then(MaskModifierElement("amp-unmask")))
        }
        // Under an unmasking owner, unmaskedText inherits "amp-unmask", while remasked keeps its
        // own "amp-mask".
        Box(Modifier.layoutId("unmasked").then(MaskModifierElement("amp-unmask"))) {
            Column {
                BasicText(TEXT, Modifier.layoutId("unmaskedText"))
                BasicText(TEXT, Modifier.layoutId("remasked").then(MaskModifierElement("amp-mask")))
            }
        }
        // The test expects the blocked box to come out invisible, with no children and no image,
        // so blockedText never appears in the tree.
        Box(Modifier.layoutId("blocked").then(MaskModifierElement("amp-block"))) {
            BasicText(TEXT, Modifier.layoutId("blockedText"))
        }
    }
}

/**
 * On API 29+ ViewSnapshotCapture renders through HardwareRenderer into an ImageReader, whose images
 * Robolectric gives no HardwareBuffer. [capture] makes SDK_INT read 28 only while backgroundProcessor
 * renders, so the pre-Q branch draws natively into a Bitmap.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComposeCaptureTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is Compose snapshot state: writing it after start recomposes Screen, and that is how
     * the caching test changes the box.
     */
    private var boxColor by mutableStateOf(Color.Red)
    /**
     * Every replay started here is kept so that shutdown stops it after the test.
     */
    private val replays = mutableListOf<SessionReplay>()

    /** Shows the screen in an activity, then starts a replay that attaches its decor view. */
    private fun start(maskLevel: MaskLevel = MaskLevel.LIGHT): SessionReplay {
        // This must come before the activity is built so that curtains sees the new window.
        useWatchedWindowList()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContentView(ComposeView(activity).apply { setContent { Screen(boxColor) } })
        // The screen is composed and laid out before the replay starts, so the replay's first
        // capture already has content.
        idle()
        return testReplay(logger = null, PrivacyConfig(maskLevel)).also { replays += it }
    }

    @After
    fun shutdown() = replays.forEach { it.shutdown() }

    private fun idle() {
        // Snapshot writes made on the test thread are applied first, so recomposition is scheduled
        // before the looper runs past three debounce delays.
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SessionReplay.DEBOUNCER_DELAY_MS * 3))
    }

    /**
     * Captures the screen as SessionReplay does and returns the processed tree, once earlier
     * captures are processed (retried if dropped as too slow).
     */
    private fun SessionReplay.capture(): SemanticsNode {
        // The real SDK level is kept so that it can be restored once the background render is
        // done.
        val sdk = Build.VERSION.SDK_INT
        repeat(5) {
            // Waiting on an empty task lets earlier queued captures finish, so their results don't
            // land after the reset.
            backgroundProcessor.submit {}.get()
            // After the reset, lastRootNode stays null unless this attempt's capture is processed.
            replayState.reset()
            // The gate task is queued ahead of the render work and holds the processor until
            // captureSnapshot returns. Main-thread code therefore still reads the real SDK level,
            // and only the background render sees 28.
            val gate = CountDownLatch(1)
            backgroundProcessor.submit {
                gate.await()
                setSdk(28)
            }
            try {
                captureSnapshot()
            } finally {
                // The gate is released in finally so that the processor is never left blocked if
                // the capture throws.
                gate.countDown()
                // The restore is queued after the render and waited on, so the next test starts
                // with the real SDK level.
                backgroundProcessor.submit { setSdk(sdk) }.get()
            }
            // A null here means this capture was dropped, so the loop tries again, up to five
            // times in all.
            replayState.lastRootNode?.let { return it }
        }
        throw AssertionError("no capture was processed")
    }

    private fun SemanticsNode.find(name: String): SemanticsNode =
        requireNotNull(findOrNull(name)) { "no node $name" }

    /**
     * The search is depth-first in child order and returns the first node whose name matches.
     */
    private fun SemanticsNode.findOrNull(name: String): SemanticsNode? =
        if (viewClassName == name) this else childNodes.firstNotNullOfOrNull { it.findOrNull(name) }

    private fun SemanticsNode.image(): Bitmap =
        Base64.decode(requireNotNull(renderedStyle) { "no image for $viewClassName" }, Base64.DEFAULT)
            .let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    /** Share of the image's opaque pixels: a masked text is one solid box, a drawn one mostly gaps. */
    private fun SemanticsNode.opaqueShare(): Float = with(image()) {
        val pixels = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
        // A pixel counts as opaque when its alpha byte is above 128. For example, 1,500 opaque
        // pixels in a 100×20 image give a share of 0.75.
        pixels.count { (it ushr 24) > 128 }.toFloat() / pixels.size
    }

    private fun assertColor(expected: Int, node: SemanticsNode) {
        val pixel = node.image().let { it.getPixel(it.width / 2, it.height / 2) }
        // Red, green and blue are each compared by shifting 16, 8 and 0 bits, and each may differ
        // by up to 39 while alpha is ignored. For example, 0xFFE81010 still matches RED.
        val close = listOf(16, 8, 0).all { kotlin.math.abs((pixel shr it and 0xff) - (expected shr it and 0xff)) < 40 }
        assertTrue(Integer.toHexString(pixel), close)
    }

    @Test
    fun composablesAreCapturedWithTheirBoundsScrollAndImages() {
        val root = start().capture()
        // The box's 40 dp and the column's 30 dp are turned into pixels for the current density.
        val (px, scrollPx) = with(Density(app)) { 40.dp.roundToPx() to 30.dp.roundToPx() }
        val title = root.find("title")
        val box = root.find("box")
        val scroll = root.find("scroll")

        // The box starts at x 0, directly below the title, and is px by px in size.
        assertEquals(listOf(0, title.y + title.height, px, px), listOf(box.x, box.y, box.width, box.height))
        assertEquals(box.y + box.height, scroll.y)
        assertEquals(scrollPx, scroll.height)
        assertEquals(25, scroll.paddingTop)
        assertEquals(5, scroll.childNodes.size)
        // A row under the half-transparent column stacks like its owner, not by its opacity.
        val rowStyle = MobileNodeConverter.buildAttributes(scroll.childNodes[0], mutableListOf())["style"] as String
        assertTrue(rowStyle, "z-index:1;" in rowStyle && "transform:rotate(0.0deg);" in rowStyle)
        assertColor(android.graphics.Color.RED, box)
        // Converting the box collects its images, and it must give exactly one: the rendered
        // bitmap, carried unchanged as Base64.
        val images = mutableListOf<ImageContent>().also { MobileNodeConverter.buildNodeTree(box, it) }
        assertEquals(box.renderedStyle, images.single().encodedImage.base64)
    }

    @Test
    fun maskedComposableRendersAsBoxesAndBlockedOneHasNoContent() {
        val root = start().capture()

        // maskedText carries "amp-unmask" yet is drawn as a solid box, because its owner masks.
        // The title, under LIGHT, is drawn as text with gaps.
        assertTrue(root.find("maskedText").opaqueShare() > 0.75f)
        assertTrue(root.find("title").opaqueShare() in 0.001f..0.5f)
        val blocked = root.find("blocked")
        assertTrue(blocked.isInvisible)
        assertTrue(blocked.childNodes.isEmpty())
        assertNull(blocked.renderedStyle)
        assertNull(root.findOrNull("blockedText"))
    }

    @Test
    fun ownerMaskPassesDownAndOnlyAnOwnerMaskOverridesTheChildsOwn() {
        // CONSERVATIVE makes the privacy level mask every node that has no mask modifier of its
        // own.
        val root = start(MaskLevel.CONSERVATIVE).capture()

        assertEquals("amp-mask", root.find("maskedText").mask)
        assertEquals("amp-unmask", root.find("unmaskedText").mask)
        assertEquals("amp-mask", root.find("remasked").mask)
        assertNull(root.find("title").mask)
        // Without a mask the privacy config's level applies; "amp-unmask" shows the text.
        assertTrue(root.find("title").opaqueShare() > 0.75f)
        // Under an unmasking owner the text is drawn, so most of its pixels stay clear.
        assertTrue(root.find("unmaskedText").opaqueShare() < 0.5f)
        assertTrue(root.find("remasked").opaqueShare() > 0.75f)
    }

    @Test
    fun unchangedNodesReuseTheirCachedSnapshotAndChangedModifiersRenderAgain() {
        val replay = start()
        val first = replay.capture()
        val boxSnapshot = first.find("box").transientProps.snapshotProvider
        val titleSnapshot = first.find("title").transientProps.snapshotProvider

        // With nothing changed, the second capture returns the very same snapshot provider
        // instance for the box.
        assertSame(boxSnapshot, replay.capture().find("box").transientProps.snapshotProvider)

        // Changing the colour recomposes only the box. The box then gets a new provider drawn in
        // blue, while the title keeps its old provider.
        boxColor = Color.Blue
        idle()
        val changed = replay.capture()
        assertNotSame(boxSnapshot, changed.find("box").transientProps.snapshotProvider)
        assertColor(android.graphics.Color.BLUE, changed.find("box"))
        assertSame(titleSnapshot, changed.find("title").transientProps.snapshotProvider)
    }
}
