package support

import android.app.job.JobParameters
import app.peldator.arrival.UpdateJob
import callbacks.Job
import callbacks.ProgressListener

class UpdateCheckCallback(
    val service: UpdateJob,
    val params: JobParameters,
    val url: String
) : Job, ProgressListener {

    override fun execute() {
        try {
            UpdateUtils.downloadAndInstall(service, url, this)
        } catch (e: Exception) {
            // A failed update still finishes the job
        }
        service.jobFinished(params, false)
    }

    // No one watches the progress of an update in the background
    override fun onProgress(percent: Any?): Any? {
        return Unit
    }
}
