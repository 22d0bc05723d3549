/*
 * Robolectric tests of the main screen. Each test builds a fresh MainActivity and takes the
 * WebBridge registered under ArrivalApp. Page navigation is simulated by calling the
 * WebViewClient's onPageStarted directly. Filling, typing and the file chooser pass through worker
 * threads, main-looper posts or activity results. The tests therefore wait with waitFor or
 * finishWorkers before asserting, and the file-chooser tests deliver results through the activity
 * shadow.
 */
package app.peldator.arrival

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import support.WebBridge

@RunWith(RobolectricTestRunner::class)
class PageTest {

    private val portal = "https://arrival-portal.example/arrival"
    private val gov = "https://eservices.ica.gov.sg/sgarrivalcard"
    private val data = """{"surname":"CHEN","nationality":"TW"}"""
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The cast succeeds only if MainActivity registers a WebBridge under this name during setup.
     */
    private val bridge = shadowOf(activity.web).getJavascriptInterface("ArrivalApp") as WebBridge

    // What the WebView engine does when a page starts loading
    private fun open(url: String) {
        shadowOf(activity.web).webViewClient.onPageStarted(activity.web, url, null)
        // Polls until currentHost equals the host parsed from the URL, so the following assertions
        // see the state after the host change.
        waitFor { activity.currentHost == Uri.parse(url).host }
    }

    @Test
    fun barShowsOnGovernmentSitesOnly() {
        open(gov)
        assertEquals(View.VISIBLE, activity.bar.visibility)
        // Returning to the portal must hide the bar again, so the test checks both directions.
        open(portal)
        assertEquals(View.GONE, activity.bar.visibility)
    }

    @Test
    fun portalHandsOverDataThatTheNextStartReadsBack() {
        open(portal)
        bridge.setPayload(data)
        assertEquals(data, activity.payload)
        // A second, separately built activity reads the payload from preferences, which shows it
        // outlives the first instance.
        assertEquals(data, Robolectric.buildActivity(MainActivity::class.java).setup().get().payload)
    }

    @Test
    fun otherSitesCannotSetTheData() {
        // This subdomain is not an allowed host, so setPayload stores nothing and payload stays
        // null.
        open("https://m.arrival-portal.example/arrival")
        bridge.setPayload(data)
        assertNull(activity.payload)
    }

    @Test
    fun fillRunsTheFetchedScriptWithTheDataAndShowsItsResult() {
        open(portal)
        bridge.setPayload(data)
        open(gov)
        activity.fillBtn.performClick()
        // Checked right after the click, before the worker thread has returned anything.
        assertFalse(activity.fillBtn.isEnabled)

        val web = shadowOf(activity.web)
        waitFor { web.lastEvaluatedJavascript != null }
        // The fetched script text sits directly after the wrapper's opening, and the payload JSON
        // is passed verbatim as the call argument.
        assertTrue(web.lastEvaluatedJavascript.startsWith("(function(payload){// Stand-in fill script"))
        assertTrue(web.lastEvaluatedJavascript.endsWith("\n})($data)"))

        // Answers as the page would, with a JSON string literal. The callback unquotes it before
        // it becomes the status text and the button is enabled again.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"已填 2 個欄位\"")
        assertEquals("已填 2 個欄位", activity.status.text.toString())
        assertTrue(activity.fillBtn.isEnabled)
    }

    @Test
    fun fillWithoutDataRunsNothingAndSaysSo() {
        // No portal visit and empty test preferences leave payload null, so the click only sets a
        // status message.
        activity.fillBtn.performClick()
        // Joins any worker threads first, so the null check on evaluated script cannot pass merely
        // because a worker is still running.
        finishWorkers()
        assertNull(shadowOf(activity.web).lastEvaluatedJavascript)
        assertTrue(activity.fillBtn.isEnabled)
        assertTrue(activity.status.text.contains("請先在清單頁"))
    }

    @Test
    fun typedTextReachesTheFocusedFieldAsKeyEvents() {
        val typed = StringBuilder()
        // Replaces the WebView with one that records the characters of key-down events, capturing
        // what typeText dispatches.
        activity.web = object : WebView(activity) {
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                if (event.action == KeyEvent.ACTION_DOWN && event.unicodeChar != 0) typed.append(event.unicodeChar.toChar())
                return true
            }
        }
        // Called from the test thread, as page JavaScript would call it off the UI thread. The
        // typed text only appears after the main looper runs the posted action.
        bridge.typeText("Ab1")
        waitFor { typed.isNotEmpty() }
        assertEquals("Ab1", typed.toString())
    }

    @Test
    fun backToListReloadsThePortal() {
        activity.web.loadUrl(gov)
        activity.status.text = "已填 2 個欄位"
        ((activity.bar.getChildAt(1) as LinearLayout).getChildAt(1) as Button).performClick()
        assertEquals(portal, shadowOf(activity.web).lastLoadedUrl)
        // Besides reloading the portal, the click replaces the old fill result with the
        // instruction text.
        assertTrue(activity.status.text.startsWith("每一頁按"))
    }

    private fun chooseFile(picked: ValueCallback<Array<Uri>?>): Intent {
        // Minimal FileChooserParams for a multi-image pick. FileChooserClient only calls
        // createIntent, so the other answers just satisfy the abstract class.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        @Suppress("UNCHECKED_CAST")
        assertTrue(shadowOf(activity.web).webChromeClient.onShowFileChooser(activity.web, picked as ValueCallback<Array<Uri>>, params))
        // FileChooserClient started the chooser for a result, so the intent is read back from the
        // shadow's queue of activity starts for result.
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    @Test
    fun pickedFilesGoBackToThePage() {
        var received: Array<Uri>? = null
        val chooser = chooseFile { received = it }
        val first = Uri.parse("content://media/1")
        val second = Uri.parse("content://media/2")
        val result = Intent().apply {
            // Several picked files arrive as ClipData items, and the page must receive them in the
            // same order.
            clipData = ClipData.newRawUri("", first).apply { addItem(ClipData.Item(second)) }
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result)
        assertArrayEquals(arrayOf(first, second), received)
    }

    @Test
    fun cancelledChooserGivesThePageNull() {
        // Starts non-null, so the null assertion proves the callback actually ran with null.
        var received: Array<Uri>? = arrayOf()
        val chooser = chooseFile { received = it }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertNull(received)
    }
}
