/*
 * Robolectric tests of MainActivity start-up. The first launch loads the portal, registers the
 * bridge and tags the user agent with the app version. A background check then posts an update
 * offer. Recreating the activity must neither repeat that check nor lose the WebView's history.
 */
package app.peldator.arrival

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startsAtThePortalAndOffersTheNewerVersionOncePerProcess() {
        // The flag lives on the MainActivity class and so outlasts earlier tests in the same JVM,
        // which is why it is reset before building.
        MainActivity.updateChecked = false // as in a new process
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val web = shadowOf(activity.web)

        assertEquals("https://arrival-portal.example/arrival", web.lastLoadedUrl)
        assertNotNull(web.getJavascriptInterface("ArrivalApp"))
        assertTrue(activity.web.settings.userAgentString.endsWith(" OrbArrivalApp/1.0.0"))
        assertEquals(View.GONE, activity.bar.visibility)

        // The offer only appears after the background check posts back to the main looper, so the
        // test polls for it.
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("入境卡小幫手有新版", dialog.title)
        assertTrue(dialog.message.contains("1.1.0"))

        // A rotation recreates the activity; the check does not run again
        val offer = ShadowAlertDialog.getLatestAlertDialog()
        controller.recreate()
        finishWorkers()
        // Still the same dialog object after recreation and finished workers, so no second check
        // showed a new offer.
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun recreationRestoresHistoryAndBackGoesBackInThePage() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(controller.get().web).pushEntryToHistory("https://arrival-portal.example/arrival")
        shadowOf(controller.get().web).pushEntryToHistory("https://eservices.ica.gov.sg/arrival")
        // recreate saves and restores instance state, and the restored WebView reloads the last
        // history entry, as asserted next.
        val activity = controller.recreate().get()

        assertEquals("https://eservices.ica.gov.sg/arrival", shadowOf(activity.web).lastLoadedUrl)

        // Back steps within page history while one is available, so the activity does not finish.
        activity.onBackPressed()
        assertEquals("https://arrival-portal.example/arrival", activity.web.url)
        assertFalse(activity.isFinishing)
    }
}
