/*
 * Builds one vertical screen in code: a greeting text, an e-mail field prefilled with SECRET, a
 * button that rewrites the greeting with a running tap count, a Compose view and a WebView showing
 * inline HTML. The greeting and button are public so a test can locate the button and change the
 * greeting after setup.
 */
package example

import android.graphics.Color
import android.os.Bundle
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp

/**
 * A small View screen (a greeting, an e-mail input, a button that counts its taps), a small Compose
 * screen and a WebView.
 */
class ExampleActivity : ComponentActivity() {
    /**
     * Assigned in onCreate; reading either property before the activity is created throws, because
     * both are lateinit.
     */
    lateinit var greeting: TextView
    lateinit var button: Button
    /**
     * Kept for the activity's lifetime; the pre-increment in the listener makes the first tap show
     * 1.
     */
    private var taps = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        greeting = TextView(this).apply { text = "Hello from the View screen" }
        button =
            Button(this).apply {
                text = "Tap me"
                setOnClickListener { greeting.text = "Tapped ${++taps} time(s)" }
            }
        val email = EditText(this).apply { setText(SECRET) }
        val compose = ComposeView(this).apply { setContent { ComposeScreen() } }
        val web = WebView(this).apply { loadData("<p>Hello from the web</p>", "text/html", "utf-8") }
        setContentView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Color.WHITE)
                // Width -1 is MATCH_PARENT and each child is 200 pixels high, stacked in list
                // order.
                listOf(greeting, email, button, compose, web).forEach { addView(it, LinearLayout.LayoutParams(-1, 200)) }
            },
        )
    }

    companion object {
        /**
         * The run example searches every received event for this text and reports whether it is
         * absent.
         */
        const val SECRET = "secret@example.com"
    }
}

@Composable
private fun ComposeScreen() {
    Column {
        BasicText("Hello from Compose")
        Box(Modifier.size(40.dp).background(androidx.compose.ui.graphics.Color.Red))
    }
}
