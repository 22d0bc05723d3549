/*
 * Main-thread end of two background results, chosen by mode. Mode 0 closes the update progress
 * dialog and toasts the failure. Any other mode runs the fetched fill script in the WebView with
 * the payload and shows the page's result.
 */
package support

import android.app.ProgressDialog
import android.webkit.ValueCallback
import android.widget.Toast
import app.peldator.arrival.MainActivity
import org.json.JSONTokener

class FillResultRunnable(
    val first: Any?,
    val activity: MainActivity,
    val second: Any?,
    val mode: Int
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                val progressDialog = first as ProgressDialog
                val error = second as Exception
                progressDialog.dismiss()
                Toast.makeText(activity, "更新失敗：" + error.message, Toast.LENGTH_LONG).show()
            }
            else -> {
                val fillJs = first as String?
                if (fillJs == null) {
                    // A null script means the download failed, so only a message is shown and no
                    // JavaScript runs.
                    UiAction(activity, "下載填表腳本失敗，請檢查網路後再試。", 1).run()
                } else {
                    // The payload JSON is inserted raw as the call argument. For example, script S
                    // with payload {"a":1} gives (function(payload){S\n})({"a":1}). The newline
                    // stops a trailing line comment in S from swallowing the closing brace.
                    val script = "(function(payload){" + fillJs + "\n})(" + second + ")"
                    activity.web.evaluateJavascript(script, ValueCallback { value ->
                        // The page hands back its result as JSON: a string comes quoted
                        val result = JSONTokener(value).nextValue().toString()
                        UiAction(activity, result, 1).run()
                    })
                }
            }
        }
    }
}
