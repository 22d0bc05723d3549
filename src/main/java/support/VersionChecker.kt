/*
 * Fetches JSON version metadata, asks UpdateUtils.isUpdateNeeded whether the remote build is newer
 * and, if so, posts UiAction mode 0 to the UI thread with the remote versionName. Any network,
 * parse or package failure leaves the name null, so no prompt is shown.
 */
package support

import app.peldator.arrival.MainActivity
import callbacks.Job
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class VersionChecker(
    val activity: MainActivity
) : Job {

    override fun execute() {
        var updateVersionName: String? = null
        try {
            val url = URL("https://downloads.example/Arrival.json")
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            val responseBody = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { reader ->
                UpdateUtils.readAll(reader)
            }
            // Both versionName and versionCode are required; a missing key throws JSONException,
            // which the catch below absorbs.
            val json = JSONObject(responseBody)
            val remoteVersionName = json.getString("versionName")
            val remoteVersionCode = json.getLong("versionCode")
            if (UpdateUtils.isUpdateNeeded(activity, remoteVersionCode, remoteVersionName)) {
                updateVersionName = remoteVersionName
            }
        } catch (e: Exception) {
            // Any failure means no update prompt
        }
        if (updateVersionName != null) {
            // Only a non-null name reaches here, after the catch has finished.
            activity.runOnUiThread(UiAction(activity, updateVersionName, 0))
        }
    }
}
