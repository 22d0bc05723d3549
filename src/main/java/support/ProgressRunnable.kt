/*
 * Sets a ProgressDialog's progress to the given percent when run.
 */
package support

import android.app.ProgressDialog

class ProgressRunnable(
    val dialog: ProgressDialog,
    val percent: Int
) : Runnable {

    override fun run() {
        dialog.progress = percent
    }
}
