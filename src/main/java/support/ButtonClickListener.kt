/*
 * Handles the activity's buttons by mode. Mode 0 starts a fill on a worker thread when payload
 * data exists, and otherwise shows a status message. Any other mode runs UiAction mode 3 with the
 * portal URL.
 */
package support

import android.view.View
import app.peldator.arrival.MainActivity
import d.WorkerThread

class ButtonClickListener(
    val activity: MainActivity,
    val mode: Int
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (mode) {
            0 -> {
                val payload = activity.payload
                if (payload == null) {
                    activity.status.text = "還沒有資料：請先在清單頁選好要填的資料。"
                } else {
                    // Stays disabled until the fill result comes back, so repeated taps cannot
                    // start more workers.
                    activity.fillBtn.isEnabled = false
                    activity.status.text = "填寫中…"
                    WorkerThread(BackgroundTask(activity, payload, 0)).start()
                }
            }
            else -> UiAction(activity, "https://arrival-portal.example/arrival", 3).run()
        }
    }
}
