/*
 * Shows or hides the activity's bar. GONE frees its layout space, unlike INVISIBLE.
 */
package support

import android.view.View
import app.peldator.arrival.MainActivity

class BarVisibilityRunnable(
    val activity: MainActivity,
    val show: Boolean
) : Runnable {

    override fun run() {
        activity.bar.visibility = if (show) View.VISIBLE else View.GONE
    }
}
