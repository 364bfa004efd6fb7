/*
 * Tests how a WebView's page recording is stitched into the replay. `@Before` unmasks and lays out
 * a WebView, starts a replay, attaches it to the window and recaptures so the recorder script is
 * injected. Each test then sends rrweb JSON through the recorder registered as the page's
 * JavaScript interface. It reads back only stored events whose windowId is -1 and checks that they
 * hang under the WebView's node with renumbered ids. It also checks that the script is injected
 * once per page and that early or malformed events are dropped.
 */
package com.amplitude

import android.app.Activity
import android.app.Application
import android.content.Context
import android.webkit.WebView
import android.widget.FrameLayout
import com.amplitude.android.internal.webview.WebViewCallbackListener
import com.amplitude.android.sessionreplay.SessionReplay
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The page's side is played by calling record() with rrweb events, as the injected script would. */
@RunWith(RobolectricTestRunner::class)
class WebViewRecordingTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val root = FrameLayout(activity)
    private val web = WebView(activity)
    private val logger = RecordingLogger()
    private lateinit var sr: SessionReplay

    @Before
    fun startOnAScreenWithAWebView() {
        // Unmasked, the WebView is recorded as a frame to which the page can be attached, rather
        // than as a masked fill.
        SessionReplay.unmask(web)
        root.addView(web, FrameLayout.LayoutParams(200, 100))
        activity.setContentView(root)
        idle()
        // Robolectric's WebView has no engine to take its frame from the layout: it is placed here.
        listOf("mRight" to 200, "mBottom" to 100).forEach { (field, value) -> ReflectionHelpers.setField(web, field, value) }
        sr = testReplay(logger)
        // Curtains finds new windows only in a test class's first test: Robolectric renews the window list it watches.
        sr.attachToView(activity.window.decorView, activity.window)
        // This capture injects the script; the first test reads `lastEvaluatedJavascript` without
        // recapturing.
        recapture()
    }

    @After
    fun shutDown() = sr.shutdown()


    /** Has the screen captured again. */
    private fun recapture() {
        root.requestLayout()
        idle()
    }

    /**
     * The cast fails if no recorder was registered under that interface name.
     */
    private fun record(json: String) =
        (shadowOf(web).getJavascriptInterface(WebViewCallbackListener.INTERFACE_NAME) as WebViewEventRecorder).record(json)

    /** The page events stored so far, in order. */
    private fun events(): List<JsonObject> =
        app.getDir("amplitude-session-replay", Context.MODE_PRIVATE).listFiles()!!.sortedBy { it.name }
            .flatMap { file -> file.readText().split('\u0000').filter { it.isNotEmpty() } }
            .map { JsonParser.parseString(it).asJsonObject }
            .filter { it["windowId"]?.asLong == -1L }

    private fun stored(count: Int): List<JsonObject> {
        // At least `count` events; there may be more.
        assertTrue(waitFor { events().size >= count })
        return events()
    }

    private val JsonObject.data get() = this["data"].asJsonObject

    private fun JsonObject.id(field: String = "id") = this[field].asInt

    private fun JsonObject.child(index: Int) = this["childNodes"].asJsonArray[index].asJsonObject

    // document 1 > html 2 > body 3 > text 4
    private val fullSnapshot =
        """{"type":2,"timestamp":1000,"data":{"node":{"type":0,"id":1,"childNodes":[{"type":2,"tagName":"html",
        "id":2,"attributes":{},"childNodes":[{"type":2,"tagName":"body","id":3,"attributes":{},"childNodes":[
        {"type":3,"textContent":"hi","id":4}]}]}]},"initialOffset":{"left":0,"top":0}}}"""
    /**
     * An rrweb mouse interaction (source 2) on page node 4 at 5, 6.
     */
    private val click = """{"type":3,"timestamp":1002,"data":{"source":2,"type":2,"id":4,"x":5,"y":6}}"""

    @Test
    fun aPageIsRecordedUnderItsWebViewNode() {
        val script = shadowOf(web).lastEvaluatedJavascript
        val bundle = javaClass.classLoader!!.getResource(WebViewManager.BUNDLE_PATH)!!.readText()
        // The injected script contains the bundled recorder and ends by starting it inside a
        // closing block.
        assertTrue(bundle in script && script.endsWith(WebViewCallbackListener.START_SCRIPT + "\n}"))

        record(fullSnapshot)
        val page = stored(1).single().data
        // The page's full snapshot is stored as a mutation that attaches its tree under the
        // WebView's node.
        assertEquals(IncrementalSource.Mutation.value, page["source"].asInt)
        assertTrue(page["isAttachIframe"].asBoolean)
        val add = page["adds"].asJsonArray.single().asJsonObject
        assertEquals(sr.privacyResolver.idForNode(web, null), add.id("parentId"))
        val document = add["node"].asJsonObject
        val body = document.child(0).child(0)
        val text = body.child(0)
        val ids = listOf(document.id(), document.child(0).id(), body.id(), text.id())
        assertEquals(4, ids.toSet().size)
        // All four page ids are renumbered, none keeps its page value 1 to 4, and `rootId` points
        // at the new document id.
        assertTrue(ids.none { it in 1..4 })
        assertEquals(document.id(), text.id("rootId"))
    }

    @Test
    fun laterEventsKeepThePageIdsMappedAndTheRecorderStaysAcrossCaptures() {
        record(fullSnapshot)
        // A marker is evaluated so that a second injection would overwrite
        // `lastEvaluatedJavascript`.
        web.evaluateJavascript("marker", null)
        recapture()
        // Same page: nothing injected again, and the recorder keeps its ids.
        assertEquals("marker", shadowOf(web).lastEvaluatedJavascript)
        // This event adds a `p` with id 7 under body 3, removes text node 4, and sets a class on
        // html 2.
        record(
            """{"type":3,"timestamp":1001,"data":{"source":0,"adds":[{"parentId":3,"nextId":null,"node":{"type":2,
            "tagName":"p","id":7,"attributes":{},"childNodes":[]}}],"removes":[{"parentId":3,"id":4}],"texts":[],
            "attributes":[{"id":2,"attributes":{"class":"x"}}]}}""",
        )
        record(click)
        record("""{"type":3,"timestamp":1003,"data":{"source":14,"ranges":[{"start":4,"startOffset":0,"end":3,"endOffset":1}]}}""")
        record("""{"type":3,"timestamp":1004,"data":{"source":11,"level":"log","trace":[],"payload":["x"]}}""")
        // Five page events are expected; the first three are destructured here and the other two
        // at `drop(3)`.
        val (full, mutation, interaction) = stored(5)
        val document = full.data["adds"].asJsonArray[0].asJsonObject["node"].asJsonObject
        val html = document.child(0)
        val body = html.child(0)
        val text = body.child(0)

        val added = mutation.data["adds"].asJsonArray.single().asJsonObject
        assertEquals(body.id(), added.id("parentId"))
        // The added `p` gets a new id, not 7 and none already in use.
        assertTrue(added["node"].asJsonObject.id() !in listOf(7, document.id(), html.id(), body.id(), text.id()))
        assertEquals(document.id(), added["node"].asJsonObject.id("rootId"))
        val removed = mutation.data["removes"].asJsonArray.single().asJsonObject
        assertEquals(listOf(body.id(), text.id()), listOf(removed.id("parentId"), removed.id()))
        assertEquals(html.id(), mutation.data["attributes"].asJsonArray.single().asJsonObject.id())
        assertEquals(text.id(), interaction.data.id())
        // The page's timestamp is kept unchanged.
        assertEquals(1002L, interaction["timestamp"].asLong)
        val (selection, log) = events().drop(3)
        val range = selection.data["ranges"].asJsonArray.single().asJsonObject
        // Range ends are mapped too: 4 becomes the text node's id and 3 the body's.
        assertEquals(listOf(text.id(), body.id()), listOf(range.id("start"), range.id("end")))
        // A log event (source 11) is kept as a log.
        assertEquals(IncrementalSource.Log.value, log.data["source"].asInt)

        // Another page gets the recorder injected again.
        web.loadUrl("https://example.test/next")
        recapture()
        // Loading another page makes the next capture evaluate the script again, replacing the
        // marker.
        assertNotEquals("marker", shadowOf(web).lastEvaluatedJavascript)
    }

    @Test
    fun eventsBeforeAFullSnapshotAndMalformedJsonAreDropped() {
        // The click comes before any full snapshot and the second record is truncated JSON; both
        // must be dropped.
        record(click)
        record("""{"type":3,"timestamp":""")
        record(fullSnapshot)
        // Events are stored in order, so a kept click would come before the snapshot's tree.
        assertTrue(stored(1).single().data["isAttachIframe"].asBoolean)
        // The malformed event is logged rather than thrown.
        assertTrue(logger.has("Syntax error reading browser event"))
    }
}
