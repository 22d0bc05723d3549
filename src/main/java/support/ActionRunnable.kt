/*
 * Runnable whose mode picks the action. Mode 0 dismisses a ProgressDialog. Mode 2 schedules
 * UpdateJob through JobScheduler, passing the stored APK URL as the url extra. Any other mode does
 * nothing. The target must be of the type its mode casts to, or run throws ClassCastException.
 */
package support

import android.app.ProgressDialog
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import app.peldator.arrival.UpdateJob

class ActionRunnable(
    val mode: Int,
    val target: Any?
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> (target as ProgressDialog).dismiss()
            2 -> {
                val context = target as Context
                val extras = PersistableBundle()
                extras.putString("url", UpdateUtils.apkUrl)
                // Scheduling again under the same fixed JOB_ID replaces a pending job with that id
                // rather than adding a second one.
                val jobInfo = JobInfo.Builder(UpdateJob.JOB_ID, ComponentName(context, UpdateJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setExtras(extras)
                    .build()
                val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                scheduler.schedule(jobInfo)
            }
        }
    }
}
