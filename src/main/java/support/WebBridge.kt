/*
 * Object exposed to page JavaScript, whose methods run on a WebView background thread. It keeps
 * payload JSON only from allowed hosts and forwards typed text to the UI thread.
 */
package support

import android.content.Context
import android.webkit.JavascriptInterface
import app.peldator.arrival.MainActivity

class WebBridge(
    val activity: MainActivity
) {

    // Only the portal's own pages may hand over the traveller's data
    @JavascriptInterface
    fun setPayload(json: String) {
        if (MainActivity.APP_HOSTS.contains(activity.currentHost)) {
            activity.payload = json
            // Saved in the activity's private preferences, so a later start of the activity reads
            // the same payload back.
            activity.getPreferences(Context.MODE_PRIVATE).edit().putString("payload", json).apply()
        }
    }

    @JavascriptInterface
    fun typeText(text: String) {
        // Key events must be dispatched on the UI thread, so typing is posted rather than done
        // here.
        activity.runOnUiThread(UiAction(activity, text, 2))
    }
}
