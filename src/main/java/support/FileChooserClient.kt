/*
 * Sends the page's file-picker requests to a system chooser activity. The page's callback is kept
 * on MainActivity until the activity result arrives under the same request code.
 */
package support

import android.content.ActivityNotFoundException
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.peldator.arrival.MainActivity

class FileChooserClient(
    val activity: MainActivity
) : WebChromeClient() {

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // An older pending callback is answered with null before it is replaced, so the page is
        // not left waiting on it.
        activity.fileCallback?.onReceiveValue(null)
        activity.fileCallback = filePathCallback
        try {
            // 41 is the request code that MainActivity.onActivityResult answers
            activity.startActivityForResult(fileChooserParams.createIntent(), 41)
        } catch (e: ActivityNotFoundException) {
            // Returning false after clearing the callback tells WebView that no chooser opened.
            activity.fileCallback = null
            return false
        }
        return true
    }
}
