/*
 * When the update offer is accepted, shows a non-cancelable horizontal progress dialog ranging 0
 * to 100. It then starts BackgroundTask mode 1 on a worker thread, handing it that dialog to
 * update and close.
 */
package support

import android.app.ProgressDialog
import android.content.DialogInterface
import app.peldator.arrival.MainActivity
import d.WorkerThread

class UpdateDialogListener(
    val activity: MainActivity
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        val progressDialog = ProgressDialog(activity)
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progressDialog.max = 100
        progressDialog.setCancelable(false)
        progressDialog.show()
        WorkerThread(BackgroundTask(activity, progressDialog, 1)).start()
    }
}
