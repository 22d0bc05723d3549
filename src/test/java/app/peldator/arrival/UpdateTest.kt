/*
 * Robolectric tests of self-update. They cover version checks and URL keeping in UpdateUtils,
 * download and install started from the update offer, and InstallReceiver's handling of install
 * status broadcasts. They also cover the content provider serving the downloaded APK and the
 * UpdateJob run after the app is left. A session callback registered on the main looper records
 * each finished session's success, and downloads are compared byte for byte with the served file.
 */
package app.peldator.arrival

import android.app.ActivityManager
import android.app.Application
import android.app.ProgressDialog
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.PersistableBundle
import android.provider.OpenableColumns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import support.UpdateUtils
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * Where the tests expect a download to be written, inside the app's cache directory.
     */
    private val apk = File(context.cacheDir, "update.apk")
    private val served = File("stubs/www/Arrival.apk").readBytes()
    /**
     * One entry per finished install session, true on success, in finishing order.
     */
    private val committed = mutableListOf<Boolean>()
    /**
     * Confirmation intent sent with a pending-user-action status; the tests check its action on
     * the started activity.
     */
    private val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")

    init {
        // Registered in init, so every test's sessions are recorded. Callbacks arrive through the
        // main looper, so they are only recorded once it is idled.
        context.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) {}
            override fun onBadgingChanged(sessionId: Int) {}
            override fun onActiveChanged(sessionId: Int, active: Boolean) {}
            override fun onProgressChanged(sessionId: Int, progress: Float) {}
            override fun onFinished(sessionId: Int, success: Boolean) { committed.add(success) }
        }, Handler(Looper.getMainLooper()))
    }

    @After
    fun forgetUrl() {
        // apkUrl is shared across tests, so clearing it keeps one test's URL out of the next.
        UpdateUtils.apkUrl = null
    }

    @Test
    fun equalVersionNeedsNoUpdate() {
        // Offering the same version name as the installed build returns false.
        assertFalse(UpdateUtils.isUpdateNeeded(context, 1, "1.0.0"))
    }

    @Test
    fun selfInstalledBuildKeepsTheUrlInsteadOfAsking() {
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(context.packageManager).setInstallSourceInfo(context.packageName, context.packageName, context.packageName)
        // With install permission and the app as its own installer and source, no offer is made,
        // but the download URL is kept for a later background install.
        assertFalse(UpdateUtils.isUpdateNeeded(context, 2, "1.1.0"))
        assertEquals("https://downloads.example/Arrival.apk", UpdateUtils.apkUrl)
    }

    @Test
    fun updateNowDownloadsWithProgressAndCommitsASession() {
        MainActivity.updateChecked = false // as in a new process
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        // Accepting the offer runs UpdateDialogListener; idling then lets its click handling and
        // dialog creation complete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val progress = ShadowDialog.getLatestDialog() as ProgressDialog
        // The dialog closes once the worker finishes, so final progress, file contents and session
        // results are checked only afterwards.
        waitFor { !progress.isShowing }
        assertEquals(100, progress.progress)
        assertTrue(served.contentEquals(apk.readBytes()))
        // Exactly one session finished, and it succeeded.
        assertEquals(listOf(true), committed)
    }

    private fun installStatus(status: Int, confirm: Intent?) {
        // Delivers a broadcast to InstallReceiver as the package installer would, then idles so
        // onReceive has run before the assertions.
        context.sendBroadcast(Intent(context, InstallReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pendingUserActionInTheForegroundStartsTheConfirmation() {
        installStatus(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm)
        val started = shadowOf(context).nextStartedActivity
        assertEquals(confirm.action, started.action)
        // A start from a receiver context needs FLAG_ACTIVITY_NEW_TASK, since no activity task is
        // at hand.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun pendingUserActionInTheBackgroundRemembersTheVersion() {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Reports this process as cached, meaning in the background, so the receiver takes its
        // no-start branch.
        shadowOf(am).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply {
            pid = Process.myPid()
            importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }))
        installStatus(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm)
        // The preference read defaults to -1, so getting 1L shows the receiver wrote exactly that
        // value under needs_tap_at.
        assertEquals(1L, context.getSharedPreferences("self_update", 0).getLong("needs_tap_at", -1))
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test
    fun otherStatusesAndMissingConfirmationAreIgnored() {
        installStatus(PackageInstaller.STATUS_SUCCESS, confirm)
        // A pending status without a confirmation intent must also start nothing, like the success
        // status before it.
        installStatus(PackageInstaller.STATUS_PENDING_USER_ACTION, null)
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test
    fun providerServesTheDownloadedApk() {
        apk.writeBytes(served)
        val uri = Uri.parse("content://app.peldator.arrival.updateapk/update.apk")
        // Opening the provider's URI must return exactly the bytes written to the cache file.
        assertTrue(served.contentEquals(context.contentResolver.openInputStream(uri)!!.readBytes()))
        // The query must return one row with the file's display name and exact byte size, which is
        // the metadata a reader of an openable URI asks for.
        context.contentResolver.query(uri, null, null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals("update.apk", it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
            assertEquals(served.size.toLong(), it.getLong(it.getColumnIndex(OpenableColumns.SIZE)))
        }
    }

    @Test
    fun leavingTheAppSchedulesTheUpdateJobWhichInstalls() {
        UpdateUtils.apkUrl = "https://downloads.example/Arrival.apk"
        // With a URL already known, pausing and stopping the activity leads to UpdateJob being
        // scheduled. Advancing the main looper three seconds runs work posted with a delay.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        val job = (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).getPendingJob(UpdateJob.JOB_ID)!!
        // The pending job carries the URL as its url extra, as ActionRunnable mode 2 stores it.
        assertEquals(UpdateUtils.apkUrl, job.extras.getString("url"))

        val service = Robolectric.buildService(UpdateJob::class.java).create().get()
        // onStartJob returns true because the work goes on in another thread, and the job ends
        // only when jobFinished is called.
        assertTrue(service.onStartJob(jobParameters(job.extras)))
        waitFor { shadowOf(service).isJobFinished }
        assertTrue(served.contentEquals(apk.readBytes()))
        assertEquals(listOf(true), committed)
    }

    @Test
    fun updateJobWithoutUrlHasNothingToDo() {
        val service = Robolectric.buildService(UpdateJob::class.java).create().get()
        // Without a url extra there is nothing to download, so onStartJob returns false right
        // away.
        assertFalse(service.onStartJob(jobParameters(PersistableBundle())))
    }

    /**
     * Builds JobParameters directly, filling in only the job id and extras; the other arguments
     * are null, zero or false.
     */
    private fun jobParameters(extras: PersistableBundle) =
        JobParameters(null, null, UpdateJob.JOB_ID, extras, null, null, 0, false, false, false, null, null, null)
}
