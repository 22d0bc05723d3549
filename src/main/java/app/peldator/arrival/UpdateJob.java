/*
 * A scheduled job that runs an update task for the "url" extra on a worker thread.
 */
package app.peldator.arrival;

import support.UpdateCheckCallback;

import android.app.job.JobParameters;
import android.app.job.JobService;

import d.WorkerThread;

public final class UpdateJob extends JobService {
    public static final int JOB_ID = 0;

    @Override
    public boolean onStartJob(JobParameters params) {
        String url = params.getExtras().getString("url");
        if (url == null) {
            // Without a URL there is nothing to do, so false marks the job as already finished.
            return false;
        }

        UpdateCheckCallback updateTask = new UpdateCheckCallback(this, params, url);
        new WorkerThread(updateTask).start();
        // true tells JobScheduler the work goes on in the background thread.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks JobScheduler to reschedule the job if it is stopped early.
        return true;
    }
}
