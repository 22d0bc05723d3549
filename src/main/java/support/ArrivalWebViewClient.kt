/*
 * Reports the URL of each page start to MainActivity.updateCurrentHost, so the activity's current
 * host follows navigation.
 */
package support

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import app.peldator.arrival.MainActivity

class ArrivalWebViewClient(
    val activity: MainActivity
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
        MainActivity.updateCurrentHost(activity, url)
    }
}
