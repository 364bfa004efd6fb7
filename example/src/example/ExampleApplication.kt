package example

import android.app.Application
import com.amplitude.android.sessionreplay.SessionReplay

/**
 * The host app's part: builds the recorder at start, pointed at the stand-in server whose address
 * the run hands over in the system property "example.server".
 */
class ExampleApplication : Application() {
    lateinit var sessionReplay: SessionReplay

    override fun onCreate() {
        super.onCreate()
        sessionReplay =
            SessionReplay(
                apiKey = "example-api-key",
                context = this,
                deviceId = DEVICE_ID,
                sessionId = SESSION_ID,
                sampleRate = 1,
            )
        // The run sets the property before the application is created; if it is unset, the URL
        // begins with "null".
        sessionReplay.setServerUrl(System.getProperty("example.server") + "/sessions/v2/track")
    }

    companion object {
        const val DEVICE_ID = "example-device"
        /**
         * The run uses this and DEVICE_ID to query the server.
         */
        const val SESSION_ID = 1_700_000_000_000L
    }
}
