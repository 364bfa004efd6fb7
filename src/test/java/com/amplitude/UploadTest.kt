/*
 * Tests uploading stored events to a local IngestionServer. It covers order and headers, deleting
 * a file once it is delivered, keeping a file after a failed or refused upload, delivery of a file
 * left by an earlier instance, and flushing a finished session. It also covers file rotation with
 * ordered seq_numbers and holding uploads past the bandwidth limit until the network is unmetered.
 * replay builds an instance that doesn't auto-start and waits for its first file name. store
 * writes events and waits for one "Wrote to" log per event. The server's received batches are read
 * back to check what arrived.
 */
package com.amplitude

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.amplitude.android.sessionreplay.SessionReplay
import com.google.gson.JsonParser
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stub.server.IngestionServer

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The server gets no config file, because only the upload endpoint is used here.
     */
    private val server = IngestionServer(0, null).apply { start() }
    private val recorder = RecordingLogger()
    /**
     * The socket is closed right after its port is read, so connections to deadUrl fail.
     */
    private val deadUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/sessions/v2/track"

    @After
    fun stopServer() = server.stop()

    private fun replay(
        serverUrl: String = server.uploadUrl,
        apiKey: String = "key",
        bandwidthLimitBytes: Int = 50_000_000,
    ) = SessionReplay(
        apiKey = apiKey,
        context = app,
        deviceId = "dev",
        sessionId = 1L,
        sampleRate = 1.0,
        logger = recorder,
        enableRemoteConfig = false,
        serverUrl = serverUrl,
        bandwidthLimitBytes = bandwidthLimitBytes,
        autoStart = false,
    ).also {
        // Bootstrap names the first file in the background: events stored before that would land in two files.
        val preferences = app.getSharedPreferences("amplitude-session-replay-replay-sequence", Context.MODE_PRIVATE)
        assertTrue(waitFor { preferences.contains(PersistentStorageBase.CURRENT_FILE_PREFERENCE_KEY) })
    }

    private fun SessionReplay.store(
        vararg ids: Long,
        data: String = "event",
    ) {
        // One "Wrote to" log is expected for each event on top of those already seen.
        val written = recorder.count("Wrote to") + ids.size
        // Each id becomes a custom event whose sequenceId and data suffix are the id itself, so
        // order can be checked by id.
        storeEventsForSession(ids.map { ReplayEvent(EventType.Custom.value, it, "$data$it", sequenceId = it) }, sessionId)
        assertTrue(waitFor { recorder.count("Wrote to") >= written })
    }

    private fun storedFiles() = app.getDir("amplitude-session-replay", Context.MODE_PRIVATE).listFiles()!!.toList()

    private fun sequenceIds(sessionId: Long) =
        server.received(sessionId).flatMap { batch ->
            batch.asJsonObject["events"].asJsonArray.map { JsonParser.parseString(it.asString).asJsonObject["sequenceId"].asLong }
        }

    @Test
    fun storedEventsArriveInOrderWithTheirHeadersAndTheirFileIsDeleted() {
        val sr = replay()
        sr.store(1, 2, 3)
        sr.flush()

        // A single batch arrives and the file is gone, so a delivered file is deleted.
        assertTrue(waitFor { server.received(1).size() == 1 && storedFiles().isEmpty() })
        val batch = server.received(1)[0].asJsonObject
        assertEquals(listOf(1L, 2L, 3L), sequenceIds(1))
        assertEquals("Bearer key", batch["headers"].asJsonObject["authorization"].asString)
        assertEquals(SessionReplay.Library + "/" + SessionReplay.Version, batch["headers"].asJsonObject["x-client-library"].asString)
        assertEquals("1", batch["values"].asJsonObject["session_id"].asString)
    }

    @Test
    fun failedOrRefusedUploadKeepsTheFileForALaterFlush() {
        val sr = replay(serverUrl = deadUrl)
        sr.store(1)
        sr.flush()
        // After a connection error the file stays in place for a later flush.
        assertTrue(waitFor { recorder.has("Connection Error") })
        assertEquals(1, storedFiles().size)

        // A second instance with an empty key flushes the same directory. The server answers 401,
        // and the file is kept again.
        val refused = replay(apiKey = "")
        refused.flush()
        assertTrue(waitFor { recorder.has("HTTP 401") })
        assertEquals(1, storedFiles().size)

        // Once the live server is set, the same file is delivered and then deleted.
        sr.setServerUrl(server.uploadUrl)
        sr.flush()
        assertTrue(waitFor { sequenceIds(1) == listOf(1L) && storedFiles().isEmpty() })
    }

    @Test
    fun fileLeftByAnEarlierInstanceIsDeliveredWhenANewOneOpens() {
        // The first instance can't deliver, so its file is left behind. Opening a new instance is
        // enough for the file to arrive, with no flush call.
        replay(serverUrl = deadUrl).store(7)

        replay()

        assertTrue(waitFor { sequenceIds(1) == listOf(7L) && storedFiles().isEmpty() })
    }

    @Test
    fun newSessionIdFlushesTheFinishedSession() {
        val sr = replay()
        sr.store(1)
        // Changing the sessionId delivers session 1's events without any flush call.
        sr.sessionId = 2L
        assertTrue(waitFor { sequenceIds(1) == listOf(1L) })

        sr.store(2)
        sr.flush()
        assertTrue(waitFor { sequenceIds(2) == listOf(2L) })
    }

    @Test
    fun fileRotatesPastItsSizeLimitAndBatchesKeepTheirOrder() {
        val sr = replay()
        // Two events of 5 MiB each end up in two files.
        val large = "x".repeat(5 * 1024 * 1024)
        sr.store(1, data = large)
        sr.store(2, data = large)
        assertEquals(2, storedFiles().size)

        // Each flush sends one file, oldest first. The rising seq_numbers show that the batches
        // keep their order.
        sr.flush()
        assertTrue(waitFor { sequenceIds(1) == listOf(1L) })
        sr.flush()
        assertTrue(waitFor { sequenceIds(1) == listOf(1L, 2L) })
        val seqNumbers = server.received(1).map { it.asJsonObject["values"].asJsonObject["seq_number"].asInt }
        assertTrue(seqNumbers[0] < seqNumbers[1])
    }

    @Test
    fun uploadsPastTheBandwidthLimitWaitForAnUnmeteredNetwork() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetwork!!
        // Capabilities without NOT_METERED count as a metered network, and the limit of 10 bytes
        // is exceeded by any event.
        shadowOf(connectivity).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance())
        val sr = replay(bandwidthLimitBytes = 10)
        // The replay is started so that its callbacks are among the networkCallbacks fired below.
        sr.start()
        shadowOf(Looper.getMainLooper()).idle()
        sr.store(1)
        sr.flush()
        // The upload is held, and the server has received nothing.
        assertTrue(waitFor { recorder.has("held") })
        assertEquals(0, server.received(1).size())

        val unmetered = ShadowNetworkCapabilities.newInstance()
        shadowOf(unmetered).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(connectivity).setNetworkCapabilities(network, unmetered)
        // The registered callbacks are told of the unmetered network by hand, and the held upload
        // is then sent.
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, unmetered) }

        assertTrue(waitFor { 1L in sequenceIds(1) })
    }
}
