/*
 * Tests remote config against a local IngestionServer, which serves configFile's JSON at
 * CONFIG_PATH. The URL_PROPERTY system property points RemoteConfigServer there, and it is cleared
 * after each test. The tests show the server's capture flag and rate overriding the local sample
 * rate, a fetched mask level changing what is uploaded, and a stored config still applying when
 * the server is down. They also cover the local shouldRecord rules and SessionSampler's stability.
 * serve rewrites the file, and a new sessionId makes the tests wait for the replay to pick up the
 * new contents.
 */
package com.amplitude

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.widget.TextView
import com.amplitude.android.sessionreplay.SessionReplay
import com.amplitude.android.sessionreplay.config.MaskLevel
import com.amplitude.android.sessionreplay.config.RemoteConfigServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.server.IngestionServer

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val configFile = File.createTempFile("config", ".json").apply { deleteOnExit() }
    /**
     * Port 0 lets the system pick a free port, which is read back through server.port.
     */
    private val server = IngestionServer(0, configFile).apply { start() }
    private val logger = RecordingLogger()

    init {
        // The property is set in init, before any replay exists, so the first fetch already goes
        // to the local server.
        System.setProperty(RemoteConfigServer.URL_PROPERTY, "http://127.0.0.1:${server.port}${IngestionServer.CONFIG_PATH}")
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty(RemoteConfigServer.URL_PROPERTY)
    }

    private fun serve(
        captureEnabled: Boolean,
        sampleRate: Double = 1.0,
        maskLevel: String = "medium",
    ) = configFile.writeText(
        """{"samplingConfig":{"captureEnabled":$captureEnabled,"sampleRate":$sampleRate},""" +
            """"privacyConfig":{"maskLevel":"$maskLevel"}}""",
    )

    private fun replay(
        sampleRate: Double = 1.0,
        sessionId: Long = 1L,
        optOut: Boolean = false,
        enableRemoteConfig: Boolean = true,
    ) = SessionReplay(
        apiKey = "key",
        context = app,
        deviceId = "dev",
        sessionId = sessionId,
        optOut = optOut,
        sampleRate = sampleRate,
        logger = logger,
        enableRemoteConfig = enableRemoteConfig,
        serverUrl = server.uploadUrl,
    )

    @Test
    fun configFromTheServerDecidesWhetherSessionsAreRecorded() {
        serve(captureEnabled = true, sampleRate = 1.0)
        // A local rate of 0.0 would never record, so recording proves that the server's rate of
        // 1.0 took over.
        val sr = replay(sampleRate = 0.0)
        assertTrue(waitFor { sr.shouldRecord() })

        serve(captureEnabled = false)
        // After only a sessionId change, recording stops, so the config served at that point is
        // what decides.
        sr.sessionId = 2L
        assertTrue(waitFor { !sr.shouldRecord() })
    }

    @Test
    fun maskLevelFromTheServerAppliesToTheNextCapture() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val label = TextView(activity).apply { text = "Hello" }
        activity.setContentView(label)
        shadowOf(Looper.getMainLooper()).idle()
        serve(captureEnabled = true)
        val sr = replay()
        // Curtains doesn't see windows of a later test in the same sandbox: the screen is attached here.
        sr.attachToView(activity.window.decorView, activity.window)
        // One capture is processed and flushed, then the test waits until the server holds batches
        // for that session.
        fun sent(sessionId: Long): String {
            sr.captureSnapshot()
            sr.backgroundProcessor.submit {}.get()
            sr.flush()
            assertTrue(waitFor { server.received(sessionId).size() > 0 })
            return server.received(sessionId).toString()
        }
        assertTrue("Hello" in sent(1L))

        serve(captureEnabled = true, maskLevel = "conservative")
        sr.sessionId = 2L
        // The test waits until the new level is in use before changing the text, so the next
        // capture is masked.
        assertTrue(waitFor { sr.privacyResolver.privacyConfig.maskLevel == MaskLevel.CONSERVATIVE })
        label.text = "World"
        val masked = sent(2L)
        // The masked label shows as five asterisks for "World", and the plain text appears nowhere
        // in the upload.
        assertTrue("*****" in masked && "World" !in masked)
    }

    @Test
    fun storedConfigAppliesWhenTheServerIsDown() {
        // The first replay fetches captureEnabled false. With the server then stopped, the second
        // replay logs a fetch error yet still doesn't record, so a stored copy of the config
        // applies.
        serve(captureEnabled = false)
        val first = replay()
        assertTrue(waitFor { !first.shouldRecord() })
        server.stop()

        val sr = replay()
        assertTrue(waitFor { logger.has("Error updating config from remote") })
        assertTrue(waitFor { !sr.shouldRecord() })
    }

    @Test
    fun shouldRecordNeedsOptInAValidSessionAndASampledRate() {
        // With remote config off, opting out, a session id of 0 or a sample rate of 0.0 each turn
        // recording off by themselves.
        assertTrue(replay(enableRemoteConfig = false).shouldRecord())
        assertFalse(replay(enableRemoteConfig = false, optOut = true).shouldRecord())
        assertFalse(replay(enableRemoteConfig = false, sessionId = 0L).shouldRecord())
        assertFalse(replay(enableRemoteConfig = false, sampleRate = 0.0).shouldRecord())
    }

    @Test
    fun samplingIsStablePerSessionAndFollowsTheRate() {
        val ids = 1L..2000L
        // Two separate samplers agree on every id, so the choice depends only on the rate and the
        // session id. Of 2,000 ids about 500 are expected, and 400 to 600 are allowed.
        val sampled = ids.filter { SessionSampler(0.25).isSampled(it) }
        assertEquals(sampled, ids.filter { SessionSampler(0.25).isSampled(it) })
        assertTrue(sampled.size in 400..600)
    }
}
