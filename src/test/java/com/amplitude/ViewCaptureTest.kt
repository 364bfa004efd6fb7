/*
 * Tests session replay capture on a Robolectric screen with a fixed view tree. `@Before` lays the
 * views out at known pixel positions and blocks one of them. Each capture test then calls
 * `start()` and reads back what was stored: the files in the amplitude-session-replay directory
 * are split on NUL and parsed into JSON events ordered by sequenceId. The tests check full
 * snapshots, touches, text mutations, stop and start, low memory, debug logging and masking. The
 * last two tests use a `ViewPrivacyResolver` directly and never start a replay.
 */
package com.amplitude

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.amplitude.android.sessionreplay.SessionReplay
import com.amplitude.android.sessionreplay.config.MaskLevel
import com.amplitude.android.sessionreplay.config.PrivacyConfig
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ViewCaptureTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * `useWatchedWindowList()` must run before the activity is built; `let` discards its result,
     * so only that order matters.
     */
    private val activity = useWatchedWindowList().let { Robolectric.buildActivity(Activity::class.java).setup().get() }
    private val root = FrameLayout(activity)
    private val label = TextView(activity).apply { text = "Hello"; setBackgroundColor(Color.RED) }
    private val input = EditText(activity).apply { setText("secret"); hint = "PIN" }
    private val image = ImageView(activity).apply { setImageDrawable(ColorDrawable(Color.BLUE)) }
    private val web = WebView(activity)
    private val nested = LinearLayout(activity)
    private val inner = TextView(activity).apply { text = "Inner"; alpha = 0.5f }
    /**
     * Its child's text "Hidden" is what the first test checks never reaches a snapshot.
     */
    private val blocked = FrameLayout(activity).apply { addView(TextView(activity).apply { text = "Hidden" }) }
    private val logger = RecordingLogger()
    private lateinit var sr: SessionReplay

    @Before
    fun showScreen() {
        // Margins inside a `FrameLayout` give each view its snapshot position; for example, label
        // placed at 10, 20 with size 100×30 yields `left:10px;top:20px;width:100px;height:30px`.
        fun place(view: View, x: Int, y: Int, w: Int, h: Int) =
            root.addView(view, FrameLayout.LayoutParams(w, h).apply { leftMargin = x; topMargin = y })
        place(label, 10, 20, 100, 30)
        place(input, 10, 60, 100, 40)
        place(image, 120, 20, 50, 50)
        place(web, 10, 110, 200, 100)
        place(nested, 10, 220, 200, 60)
        // The margins are relative to `nested`, so inner's snapshot position is left 5, top 7, not
        // the 15, 227 it has on screen.
        nested.addView(inner, LinearLayout.LayoutParams(80, 20).apply { leftMargin = 5; topMargin = 7 })
        place(blocked, 220, 220, 50, 50)
        // Blocked before the content is set, so the very first capture already hides it.
        SessionReplay.block(blocked)
        activity.setContentView(root)
        idle()
        // Robolectric's WebView has no engine to take its frame from the layout: it is placed here.
        listOf("mLeft" to 10, "mTop" to 110, "mRight" to 210, "mBottom" to 210).forEach { (field, value) ->
            ReflectionHelpers.setField(web, field, value)
        }
    }

    @After
    fun shutDown() {
        // `sr` is only set by `start()`, and the two resolver tests never call it; without this
        // check, reading `sr` would throw.
        if (::sr.isInitialized) sr.shutdown()
    }

    /**
     * MEDIUM is the level most tests record at; `settle()` then lets the first capture be taken
     * and processed.
     */
    private fun start(maskLevel: MaskLevel = MaskLevel.MEDIUM) {
        sr = testReplay(logger, PrivacyConfig(maskLevel))
        settle()
    }

    /** Lets view changes be captured, and waits until the captures are processed. */
    private fun settle() {
        // Robolectric runs no frame for an invalidate alone; a layout request brings the frame.
        root.requestLayout()
        idle()
        // `get()` blocks until this empty task has run on `backgroundProcessor`.
        sr.backgroundProcessor.submit {}.get()
    }

    /**
     * Empty pieces, such as the one after a trailing NUL, are dropped. Sorting by sequenceId
     * orders events across several files; `!!` fails if the directory can't be listed.
     */
    private fun events(): List<JsonObject> =
        app.getDir("amplitude-session-replay", Context.MODE_PRIVATE).listFiles()!!
            .flatMap { file -> file.readText().split('\u0000').filter { it.isNotEmpty() } }
            .map { JsonParser.parseString(it).asJsonObject }
            .sortedBy { it["sequenceId"].asLong }

    /**
     * Waits until an event that [match]es is stored, and gives the last such. Meanwhile frames go
     * on, so a capture dropped as slow (in a cold JVM) is taken again.
     */
    private fun stored(match: (JsonObject) -> Boolean): JsonObject {
        // Each failed check calls `settle()` again. If no match turns up before `waitFor` gives
        // up, the assertion fails.
        assertTrue(waitFor { events().any(match).also { found -> if (!found) settle() } })
        // The newest match: after several recaptures, this is the latest full snapshot.
        return events().last(match)
    }

    private fun isFull(event: JsonObject) = event["type"].asInt == EventType.FullSnapshot.value

    private fun isIncremental(event: JsonObject, source: IncrementalSource) =
        event["type"].asInt == EventType.IncrementalSnapshot.value && event["data"].asJsonObject["source"].asInt == source.value

    /** The node (or attribute mutation) of [view] found anywhere in this JSON. */
    private fun JsonElement.nodeOf(view: View): JsonObject? {
        // The same id the capture gives the view's node, so nodes are found by identity rather
        // than by position in the tree.
        val id = sr.privacyResolver.idForNode(view, null)
        // Arrays give their first hit and primitives give null. An object whose `attributes.id`
        // matches is returned; otherwise all its values are searched, so a node is found at any
        // depth.
        return when {
            isJsonArray -> asJsonArray.firstNotNullOfOrNull { it.nodeOf(view) }
            !isJsonObject -> null
            (asJsonObject["attributes"] as? JsonObject)?.get("id")?.asInt == id -> asJsonObject
            else -> asJsonObject.entrySet().firstNotNullOfOrNull { it.value.nodeOf(view) }
        }
    }

    /**
     * Throws if the node has no attributes object; gives null when only the named attribute is
     * missing.
     */
    private fun JsonObject.attr(name: String): String? = this["attributes"].asJsonObject[name]?.asString

    private fun touch(view: View, action: Int) {
        // The touch lands 5 px inside the view's top-left corner in screen coordinates. It goes
        // through the decor view, so it takes the normal dispatch path.
        val location = IntArray(2).also { view.getLocationOnScreen(it) }
        activity.window.decorView.dispatchTouchEvent(
            MotionEvent.obtain(0, 0, action, location[0] + 5f, location[1] + 5f, 0),
        )
    }

    @Test
    fun startingStoresAFullSnapshotOfTheScreenWithMaskedAndBlockedViewsHidden() {
        start()
        val snapshot = stored(::isFull)
        val json = snapshot.toString()

        val labelNode = snapshot.nodeOf(label)!!
        // Position and size come straight from the margins and layout params set in
        // `showScreen()`.
        assertTrue(labelNode.attr("style")!!.startsWith("position:absolute;left:10px;top:20px;width:100px;height:30px;z-index:1;"))
        assertTrue("background-color:#FF0000;" in labelNode.attr("style")!!)
        assertEquals("Hello", labelNode.attr("data-handler"))
        // `inner` is searched only under nested's children, which also proves it is nested there.
        val innerNode = snapshot.nodeOf(nested)!!["childNodes"].nodeOf(inner)!!
        assertTrue(innerNode.attr("style")!!.startsWith("position:absolute;left:5px;top:7px;width:80px;height:20px;"))
        // An alpha of 0.5 becomes the CSS opacity.
        assertTrue("opacity:0.5;" in innerNode.attr("style")!!)
        // The image is drawn into a style class; the WebView is masked at every level, drawn as a fill.
        val imageClass = snapshot.nodeOf(image)!!.attr("class")!!
        // The node only names a class; the image itself is stored as a CSS rule whose background
        // is a base64 WebP data URL.
        assertTrue(imageClass.startsWith("bg-") && ".$imageClass { background-image: url(data:image/webp;base64," in json)
        assertTrue(snapshot.nodeOf(web)!!.attr("class")!!.startsWith("bg-"))
        // MEDIUM masks inputs: only the length of their text is kept.
        assertEquals("******", snapshot.nodeOf(input)!!.attr("data-handler"))
        // Neither the input's text nor its hint may appear anywhere in the snapshot.
        assertFalse("secret" in json || "PIN" in json)
        val blockedNode = snapshot.nodeOf(blocked)!!
        // The blocked view keeps its own node and frame but loses all its children, and it is
        // marked with a dotted border.
        assertEquals(0, blockedNode["childNodes"].asJsonArray.size())
        assertTrue("border:dotted;" in blockedNode.attr("style")!! && "Hidden" !in json)
    }

    @Test
    fun aTapIsStoredAsATouchOnTheTouchedViewsNode() {
        start()
        // Only ACTION_DOWN is sent, so the stored interaction must be a TouchStart.
        touch(label, MotionEvent.ACTION_DOWN)

        val data = stored { isIncremental(it, IncrementalSource.MouseInteraction) }["data"].asJsonObject
        assertEquals(MouseInteractionType.TouchStart.value, data["type"].asInt)
        assertEquals(sr.privacyResolver.idForNode(label, null), data["id"].asInt)
        // x is the touch point, i.e. the label's screen x plus the 5 px offset used by `touch()`.
        assertEquals(IntArray(2).also { label.getLocationOnScreen(it) }[0] + 5f, data["x"].asFloat, 0f)
    }

    @Test
    fun aTextChangeIsStoredAsAMutationAfterTheDebounce() {
        start()
        stored(::isFull)
        label.text = "Bye"
        settle()

        // Matching on "Bye" keeps any earlier mutation from being taken.
        val mutation = stored { isIncremental(it, IncrementalSource.Mutation) && "Bye" in it.toString() }
        assertEquals("Bye", mutation.nodeOf(label)!!.attr("data-handler"))
    }

    @Test
    fun stopAndTheStopJobRecordNothingMoreAndStartAndTheStartJobResume() {
        start()
        stored(::isFull)
        sr.stop()
        label.text = "Stopped"
        touch(label, MotionEvent.ACTION_DOWN)
        settle()
        // The sleep gives delayed work time to store anything, so that `none` proves nothing was
        // stored rather than not yet stored.
        Thread.sleep(300)
        assertTrue(events().none { "Stopped" in it.toString() || isIncremental(it, IncrementalSource.MouseInteraction) })
        sr.start()
        // Restarting stores a new full snapshot that shows the text changed while stopped.
        assertEquals("Stopped", stored { isFull(it) && "Stopped" in it.toString() }.nodeOf(label)!!.attr("data-handler"))

        // The jobs are invoked as suspend functions, hence `runBlocking`.
        runBlocking { StopSessionReplayJob(sr)() }
        touch(label, MotionEvent.ACTION_DOWN)
        settle()
        Thread.sleep(300)
        assertTrue(events().none { isIncremental(it, IncrementalSource.MouseInteraction) })
        runBlocking { StartSessionReplayJob(sr)() }
        // ACTION_UP is sent, so a TouchEnd proves this interaction came from the touch after the
        // restart.
        touch(label, MotionEvent.ACTION_UP)
        val touch = stored { isIncremental(it, IncrementalSource.MouseInteraction) }["data"].asJsonObject
        assertEquals(MouseInteractionType.TouchEnd.value, touch["type"].asInt)
    }

    @Test
    fun lowMemoryStopsRecordingUntilANewSessionFindsMemoryBack() {
        start()
        val activityManager = shadowOf(app.getSystemService(ActivityManager::class.java))
        // The shadowed ActivityManager reports low memory, and the trim callback makes the replay
        // check it.
        activityManager.setMemoryInfo(ActivityManager.MemoryInfo().apply { lowMemory = true })
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        label.text = "Low"
        settle()
        Thread.sleep(300)
        assertTrue(events().none { "Low" in it.toString() })

        activityManager.setMemoryInfo(ActivityManager.MemoryInfo().apply { lowMemory = false })
        // Restoring memory alone is not asserted; the new session id is what lets recording
        // resume.
        sr.sessionId = 2L
        label.text = "Back"
        settle()
        stored { "Back" in it.toString() }
    }

    @Test
    fun atDebugTheHierarchiesAndTheSlowestViewsOfEveryFiftyCapturesAreLogged() {
        start()
        stored(::isFull)
        sr.logViewHierarchy(root)
        // `lastRootNode` is non-null only after a capture, which `stored(::isFull)` has ensured.
        sr.logRRMobileViewNodeHierarchy(sr.replayState.lastRootNode!!)
        // One at a time: a capture processed over 500 ms after it was taken is dropped uncounted.
        repeat(50) {
            sr.captureSnapshot()
            sr.backgroundProcessor.submit {}.get()
        }

        // The LinearLayout has no view id set, hence -1.
        assertTrue(logger.has("|  - LinearLayout (id: -1, visible: true)\n|  |  - TextView"))
        // The node id comes from the resolver, and the size is the 80×20 from inner's layout
        // params.
        assertTrue(logger.has("|  |-- - android.widget.TextView (id: ${sr.privacyResolver.idForNode(inner, null)}, width: 80, height: 20)"))
        assertTrue(logger.has("Slowest views") && logger.has(" ms over "))
    }

    @Test
    fun aTagBeatsTheMaskLevelForItsViewAndEverythingUnderIt() {
        // Tags are set before `start()`, so the first snapshot already reflects them.
        SessionReplay.mask(nested)
        SessionReplay.unmask(web)
        start(MaskLevel.LIGHT)
        val snapshot = stored(::isFull)

        assertEquals("Hello", snapshot.nodeOf(label)!!.attr("data-handler"))
        // "Inner" has five characters; it is masked because the mask tag on its parent `nested`
        // applies, even though LIGHT alone would not mask text.
        assertEquals("*****", snapshot.nodeOf(inner)!!.attr("data-handler"))
        // An unmasked WebView is the frame its recorded page is attached to.
        assertEquals("iframe", snapshot.nodeOf(web)!!["tagName"].asString)
    }

    @Test
    fun eachMaskLevelMasksItsKindsOfViewsAndATagBeatsTheLevel() {
        // One resolver is reused and its `privacyConfig` is swapped before each query.
        val resolver = ViewPrivacyResolver(PrivacyConfig(), AdvancedLogger(null))
        fun masked(level: MaskLevel?, view: View, tag: String? = null): Boolean {
            resolver.privacyConfig = PrivacyConfig(level)
            // A new id for every call, so each query is made under an id not used before.
            return resolver.resolveMask(view, IdGenerator.nextId(), tag).maskRole
        }
        val views = listOf(web, input, label, image)

        // Each level masks one more kind than the one before: LIGHT the WebView, MEDIUM inputs,
        // CONSERVATIVE text. The image is masked at none of them.
        assertEquals(listOf(false, false, false, false), views.map { masked(null, it) })
        assertEquals(listOf(true, false, false, false), views.map { masked(MaskLevel.LIGHT, it) })
        assertEquals(listOf(true, true, false, false), views.map { masked(MaskLevel.MEDIUM, it) })
        assertEquals(listOf(true, true, true, false), views.map { masked(MaskLevel.CONSERVATIVE, it) })
        // A tag overrides the level in both directions.
        assertFalse(masked(MaskLevel.CONSERVATIVE, label, "amp-unmask"))
        assertTrue(masked(MaskLevel.LIGHT, image, "amp-mask"))
    }

    @Test
    fun theResolverReusesAnImagePlanButRebuildsAShownTextsPlan() {
        val resolver = ViewPrivacyResolver(PrivacyConfig(), AdvancedLogger(null))
        val imagePlan = resolver.resolveMask(image, 1, null)

        assertEquals(MaskMode.Geometry, imagePlan.mode)
        // The same view and id give back the same plan instance.
        assertSame(imagePlan, resolver.resolveMask(image, 1, null))
        // A visible TextView gets a fresh plan on each call.
        assertNotSame(resolver.resolveMask(label, 2, null), resolver.resolveMask(label, 2, null))
        label.visibility = View.INVISIBLE
        // Once the label is invisible, its plan is reused like the image's.
        assertSame(resolver.resolveMask(label, 2, null), resolver.resolveMask(label, 2, null))
    }
}
