/*
 * Drives the example app under Robolectric against a local ingestion server that is started once
 * for the class. It taps the button with a synthesized down/up pair, changes the greeting and
 * flushes the recorder. It then fetches what the server stored for the app's device and session
 * and prints counts per event kind, the sequence ids, and whether the e-mail text is absent and
 * the new greeting present. settle() runs between steps so the debounced captures get time on both
 * the paused main looper and background threads.
 */
package example

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import java.io.File
import java.net.URL
import java.util.concurrent.TimeUnit
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.server.IngestionServer

/**
 * Runs the example app under Robolectric against the ingestion stand-in: taps once, changes a
 * text, flushes, and prints what the stand-in received.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class RunExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        val replay = (activity.application as ExampleApplication).sessionReplay
        settle()

        // This is the button's centre in screen coordinates; for example, a button at (0, 400)
        // sized 300 by 100 is tapped at (150, 450).
        val location = IntArray(2).also { activity.button.getLocationOnScreen(it) }
        val x = location[0] + activity.button.width / 2f
        val y = location[1] + activity.button.height / 2f
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // The touch is dispatched through the window callback rather than the view, the path a
            // real touch takes into the activity; both events share one timestamp.
            activity.window.callback.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        }
        settle()
        activity.greeting.text = "Changed by the example"
        // Robolectric draws no frame for an invalidate alone; a layout request brings one.
        activity.greeting.requestLayout()
        settle()

        replay.flush()
        val batches = received()
        // Each batch carries an events array of JSON strings, and each string is parsed a second
        // time into an event object.
        val events = batches.flatMap { it.asJsonObject.getAsJsonArray("events") }.map { JsonParser.parseString(it.asString).asJsonObject }
        val kinds =
            events.groupingBy {
                val type = it.get("type").asInt
                val source = it.getAsJsonObject("data")?.get("source")?.asInt
                // The key is the kind name, plus /source when data.source exists; an unmapped
                // source keeps its number, so type 3 with source 5 counts as Incremental/5.
                KINDS[type] + (source?.let { s -> "/" + (SOURCES[s] ?: s) } ?: "")
            }.eachCount()
        println("Received ${batches.size()} batch(es), ${events.size} events for ${ExampleApplication.DEVICE_ID}/${ExampleApplication.SESSION_ID}")
        println("Events per kind: $kinds")
        println("Sequence ids: ${events.mapNotNull { it.get("sequenceId")?.asLong }}")
        println("Masked input text \"${ExampleActivity.SECRET}\" absent: ${events.none { it.toString().contains(ExampleActivity.SECRET) }}")
        println("Changed text present: ${events.any { it.toString().contains("Changed by the example") }}")
    }

    /** Lets the debounced captures run and their events reach storage. */
    private fun settle() {
        // Ten rounds advance the looper clock by 2 s in total, while the matching real sleeps give
        // worker threads the same wall time.
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS)
            Thread.sleep(200)
        }
    }

    private fun received(): JsonArray {
        val url = "$serverUrl/sessions/v2/track?device_id=${ExampleApplication.DEVICE_ID}&session_id=${ExampleApplication.SESSION_ID}"
        var batches = JsonArray()
        for (attempt in 1..50) {
            // Polls up to 50 times, 200 ms apart, until a non-empty array arrives; otherwise the
            // last, empty array is returned.
            batches = JsonParser.parseString(URL(url).readText()).asJsonArray
            if (batches.size() > 0) break
            Thread.sleep(200)
        }
        return batches
    }

    companion object {
        private val KINDS = mapOf(2 to "FullSnapshot", 3 to "Incremental", 4 to "Meta")
        private val SOURCES = mapOf(0 to "Mutation", 2 to "MouseInteraction")
        private lateinit var server: IngestionServer
        private val serverUrl get() = "http://127.0.0.1:${server.port}"

        @BeforeClass
        @JvmStatic
        fun startStandIn() {
            // Port 0 lets the server choose a free port, which serverUrl reads back.
            server = IngestionServer(0, File("example/config.json")).apply { start() }
            // This must be set before Robolectric creates ExampleApplication, whose onCreate reads
            // it.
            System.setProperty("example.server", serverUrl)
            // The library's setting for its config server.
            System.setProperty("sessionreplay.config.url", serverUrl + IngestionServer.CONFIG_PATH)
        }

        @AfterClass
        @JvmStatic
        fun stopStandIn() = server.stop()
    }
}
