// The README's start command: the stand-in server and MainActivity under Robolectric, the app's host here.
package uk.co.torvibex.genuinedining.stubs

import android.content.Context
import androidx.core.net.toUri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.torvibex.genuinedining.MainActivity
import uk.co.torvibex.genuinedining.R

/** Starts the stand-in server on the port of the app's base_url setting. */
fun startStubServer(context: Context = ApplicationProvider.getApplicationContext()) =
    StubServer(context.getString(R.string.base_url).toUri().port).apply { start() }

@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = startStubServer()
        bindPlatformLocationClient(ApplicationProvider.getApplicationContext())
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            println(compose.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE))
        }
        server.stop()
    }
}
