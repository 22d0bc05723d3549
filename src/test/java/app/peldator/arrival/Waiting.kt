package app.peldator.arrival

import android.os.Looper
import d.WorkerThread
import org.robolectric.Shadows.shadowOf

// Idles the main looper until the app's worker threads have posted what the check looks for.
fun waitFor(check: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (check()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
        Thread.sleep(20)
    }
}

// Lets the app's worker threads finish, then runs what they posted to the main looper.
fun finishWorkers() {
    Thread.getAllStackTraces().keys.filterIsInstance<WorkerThread>().forEach { it.join() }
    shadowOf(Looper.getMainLooper()).idle()
}
