/*
 * Tests the recorded event stream and how it is stored: a first pair of events, then a mutation
 * event with attribute changes, adds and removes, and a new pair when the screen size changes. It
 * also covers NodeDiffer's rules and the packed, compressed line format. Events are read back from
 * the files in the app's "amplitude-session-replay" directory through sr.storage, parsed as JSON
 * and sorted by sequenceId. settle asks for a new layout, runs the looper and then drains
 * backgroundProcessor, so another capture gets processed.
 */
package com.amplitude

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import com.amplitude.android.sessionreplay.SessionReplay
import com.amplitude.android.sessionreplay.internal.InternalOptions
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.zip.Inflater
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RecordingModelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The watched window list is set up before the activity exists, so curtains sees that
     * activity's window.
     */
    private val activity = useWatchedWindowList().let { Robolectric.buildActivity(Activity::class.java).setup().get() }
    private val root = FrameLayout(activity)
    private val logger = RecordingLogger()
    private lateinit var sr: SessionReplay

    @After
    fun shutDown() {
        // Only tests that call start set sr, so the check avoids touching an uninitialized
        // lateinit.
        if (::sr.isInitialized) sr.shutdown()
    }

    private fun start(options: InternalOptions = InternalOptions(), autoStart: Boolean = true) {
        sr = testReplay(logger, internalOptions = options, autoStart = autoStart)
    }

    private fun settle() {
        root.requestLayout()
        idle()
        sr.backgroundProcessor.submit {}.get()
    }

    private fun lines() = app.getDir("amplitude-session-replay", Context.MODE_PRIVATE).listFiles()!!
        .flatMap { sr.storage.readLines(it.name).orEmpty() }

    /** Stored events; captures go on until [count] are in (a late one is dropped). */
    private fun events(count: Int): List<JsonObject> {
        fun read() = lines().map { JsonParser.parseString(it).asJsonObject }.sortedBy { it["sequenceId"].asLong }
        // While too few events are stored, each poll runs settle, which brings another capture,
        // and then returns false to keep waiting.
        assertTrue(waitFor { read().size >= count || settle().let { false } })
        return read()
    }

    private fun JsonObject.ids(list: String, id: (JsonObject) -> JsonObject = { it }) =
        this["data"].asJsonObject[list].asJsonArray.map { id(it.asJsonObject)["id"].asInt }

    private fun JsonObject.kind() = this["type"].asInt to this["sequenceId"].asLong

    @Test
    fun capturesGiveAFullSnapshotThenTheChangesThenAFullOneOnANewScreenSize() {
        val kept = TextView(activity).apply { text = "Kept" }
        val gone = TextView(activity).apply { text = "Gone" }
        val added = TextView(activity).apply { text = "Added" }
        root.addView(kept)
        root.addView(gone)
        activity.setContentView(root)
        idle() // start() captures at once
        start()
        val first = events(2)
        // The first pair must be type 4 with sequenceId 1, then type 2 with sequenceId 2.
        assertEquals(listOf(4 to 1L, 2 to 2L), first.map { it.kind() })

        kept.text = "Changed"
        root.removeView(gone)
        root.addView(added)
        val mutation = events(3).single { it["sequenceId"].asLong == 3L }
        // Event ids come from privacyResolver.idForNode, so the expected ids are derived the same
        // way the recorder derives them.
        fun id(view: Any) = listOf(sr.privacyResolver.idForNode(view, null))
        assertEquals(id(kept), mutation.ids("attributes"))
        // An added node's id sits under node.attributes, not at the top level of the entry.
        assertEquals(id(added), mutation.ids("adds") { it["node"].asJsonObject["attributes"].asJsonObject })
        assertEquals(id(gone), mutation.ids("removes"))

        // An unchanged tree is processed without an event.
        val unchanged = logger.count(NoChangesLog())
        assertTrue(waitFor { logger.count(NoChangesLog()) > unchanged || settle().let { false } })
        assertEquals(3, events(3).size)

        // Landscape swaps the screen's sides, which gives a fresh pair with sequenceIds 4 and 5.
        // The new width equals the old height.
        RuntimeEnvironment.setQualifiers("+land")
        val rotated = events(5).drop(3)
        assertEquals(listOf(4 to 4L, 2 to 5L), rotated.map { it.kind() })
        assertEquals(first[0]["data"].asJsonObject["height"], rotated[0]["data"].asJsonObject["width"])
    }

    /**
     * Every node has the same class and geometry, so only its text and its children can differ
     * between the two trees.
     */
    private fun node(id: Int, vararg children: SemanticsNode, text: String? = null) =
        SemanticsNode(nodeId = id, viewClassName = "V", text = text, x = 0, y = 0, width = 1, height = 1)
            .apply { children.forEach(::addChild) }

    @Test
    fun theDiffGivesAddedAndRemovedSubtreeTopsAndNodesWithOwnChanges() {
        val old = node(1, node(8), node(2, node(3)), node(4, text = "a"))
        val new = node(1, node(8), node(4, text = "b"), node(5, node(6, node(7))))

        // Only the tops of whole subtrees are reported: 5 is added but 6 and 7 are not, and 2 is
        // removed but 3 is not. Node 4's text change is the only change of a node's own.
        val (added, removed, changed) = NodeDiffer.diff(listOf(old), listOf(new))
        assertEquals(listOf(5), added.map { it.id })
        assertEquals(listOf(2), removed.map { it.id })
        // Node 1's children and node 8's next sibling changed: not their own change.
        assertEquals(listOf("a" to "b"), changed.map { it.first.text to it.second.text })
    }

    @Test
    fun aPackedEventIsStoredAsItsJsonMarkedV1AndZlibCompressed() {
        // autoStart is off so that no capture events mix with the one stored by hand.
        start(InternalOptions(pack = true), autoStart = false)
        // Its packed form holds a NUL, which must not be taken for the delimiter.
        val event = MetaEvent(width = 320, height = 480, timestamp = 1000L, href = "android://app", sequenceId = 7L)
        sr.storeEventsForSession(listOf(event), sessionId = 1L)
        assertTrue(waitFor { lines().isNotEmpty() })

        // Each char of the stored line is one byte in ISO-8859-1, so the bytes fed to Inflater are
        // the compressed bytes as written.
        val inflater = Inflater().apply { setInput(lines().single().toByteArray(Charsets.ISO_8859_1)) }
        val json = ByteArray(4096).let { String(it, 0, inflater.inflate(it)) }
        // The expected value is the event's own Gson JSON with "v":"v1" added.
        val expected = JsonParser.parseString(sr.gson.toJson(event)).asJsonObject.apply { addProperty("v", "v1") }
        assertEquals(expected, JsonParser.parseString(json))
    }
}
