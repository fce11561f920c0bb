/*
 * Exercises small Android-facing helpers under Robolectric: the main coroutine dispatcher, a
 * location listener fan-out and the WebView-based rich editor. The tests advance the main looper's
 * clock, or fire the WebView client's callbacks, by hand. They then read what the shadows
 * recorded.
 */
package app

import android.location.Location
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import app.dispatch.MainDispatchers
import jp.wasabeef.richeditor.RichEditor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import location.LocationListenerHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AndroidHelpersTest {

    @Test
    fun mainDispatcherRunsBlocksOnTheMainLooper() {
        var looper: Looper? = null
        // The block suspends for 50 ms, so it resumes only once the main looper's clock is
        // advanced below; until then looper stays null.
        CoroutineScope(MainDispatchers.mainDispatcher!!).launch {
            delay(50)
            looper = Looper.myLooper()
        }
        // Advancing the clock by exactly the delay runs the resumed block on the main thread,
        // which records Looper.myLooper().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        assertSame(Looper.getMainLooper(), looper)
        var ran = false
        // The immediate dispatcher runs the block inline when already on the main thread, as the
        // test body is, so ran is true without any idling.
        CoroutineScope(MainDispatchers.mainDispatcher!!.immediate).launch { ran = true }
        assertTrue(ran)
    }

    @Test
    fun locationHelperPassesOnEachLocation() {
        val a = Location("gps")
        val b = Location("network")
        val got = mutableListOf<Location>()
        // Every location in the list reaches the listener, in list order.
        LocationListenerHelper.notifyLocationChanges({ got += it }, listOf(a, b))
        assertEquals(listOf(a, b), got)
    }

    @Test
    fun richEditorLoadsItsPageAndSendsHtml() {
        val context = RuntimeEnvironment.getApplication()
        val page = context.assets.open("editor2.html").bufferedReader().readText()
        assertTrue(page.contains("RE.setHtml = function"))

        val editor = RichEditor(context, null)
        val web = shadowOf(editor)
        assertEquals("file:///android_asset/editor2.html", web.lastLoadedUrl)
        // The page is reported as finished by hand so that the following setHtml and
        // setPlaceholder calls show up in lastEvaluatedJavascript.
        web.webViewClient.onPageFinished(editor, "file:///android_asset/editor2.html")
        editor.setHtml("<b>a b</b>")
        // The HTML is URL-encoded before it goes into the single-quoted script argument: < becomes
        // %3C, / becomes %2F and the space a plus.
        assertEquals("javascript:RE.setHtml('%3Cb%3Ea+b%3C%2Fb%3E');", web.lastEvaluatedJavascript)
        editor.setPlaceholder("Don't forget")
        // The placeholder is not encoded; only its apostrophe is escaped with a backslash so the
        // single-quoted literal stays intact.
        assertEquals("javascript:RE.setPlaceholder('Don\\'t forget');", web.lastEvaluatedJavascript)

        // The page reports edits through re-callback://.
        web.webViewClient.shouldOverrideUrlLoading(editor, "re-callback://%3Ci%3Ex%3C%2Fi%3E")
        // getHtml returns the decoded payload of the last callback URL.
        assertEquals("<i>x</i>", editor.getHtml())
    }
}
