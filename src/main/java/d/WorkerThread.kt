/*
 * Thread whose run hands control straight to the given Job's execute.
 */
package d

import callbacks.Job

class WorkerThread(
    val job: Job
) : Thread() {

    override fun run() {
        job.execute()
    }
}
