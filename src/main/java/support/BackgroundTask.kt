/*
 * Runs one of two background jobs picked by mode, and also acts as a progress listener for the
 * first. Mode 1 takes a ProgressDialog payload and downloads and installs the update through
 * UpdateUtils.downloadAndInstall, using a mode-0 copy of itself as the listener. On success it
 * posts ActionRunnable to the UI thread, and on error it posts FillResultRunnable. Any other mode
 * fetches a script over HTTP and posts FillResultRunnable with the script, or null, plus the
 * String payload. onProgress relays each percentage to the UI thread against a ProgressDialog
 * payload.
 */
package support

import android.app.ProgressDialog
import app.peldator.arrival.MainActivity
import callbacks.Job
import callbacks.ProgressListener
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class BackgroundTask(
    val activity: MainActivity,
    val payload: Any?,
    val mode: Int
) : ProgressListener, Job {

    override fun execute() {
        when (mode) {
            1 -> {
                val progressDialog = payload as ProgressDialog
                try {
                    // The listener is a fresh mode-0 instance that holds the same dialog, so the
                    // ProgressDialog cast in onProgress succeeds.
                    val listener = BackgroundTask(activity, progressDialog, 0)
                    val updateUrl = "https://downloads.example/Arrival.apk"
                    UpdateUtils.downloadAndInstall(activity, updateUrl, listener)
                    // Reached only if downloadAndInstall returned without throwing, that is, after
                    // the install session was committed.
                    activity.runOnUiThread(ActionRunnable(0, progressDialog))
                } catch (e: Exception) {
                    activity.runOnUiThread(FillResultRunnable(progressDialog, activity, e, 0))
                }
            }
            else -> {
                var fillJs: String? = null
                try {
                    // The millisecond timestamp makes every request URL different.
                    val url = URL("https://downloads.example/arrival/fill.js?t=" + System.currentTimeMillis())
                    val connection = url.openConnection() as HttpURLConnection
                    connection.connectTimeout = 10000
                    connection.readTimeout = 15000
                    val body = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { reader ->
                        UpdateUtils.readAll(reader)
                    }
                    connection.disconnect()
                    fillJs = body
                } catch (e: Exception) {
                    // On failure the script stays null
                }
                // Posted whether or not the fetch worked, so the receiver must handle a null
                // script. The payload must be a String here, or the cast throws on the background
                // thread.
                activity.mainHandler.post(FillResultRunnable(fillJs, activity, payload as String, 1))
            }
        }
    }

    override fun onProgress(percent: Any?): Any? {
        // downloadAndInstall passes an Int between 0 and 100, so the cast holds for that caller.
        val intPercent = percent as Int
        activity.runOnUiThread(ProgressRunnable(payload as ProgressDialog, intPercent))
        return Unit
    }
}
