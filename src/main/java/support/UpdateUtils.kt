/*
 * Supports the self-update flow and provides a few small helpers. downloadAndInstall streams the
 * APK into a cache file while reporting percentages, then copies it into a PackageInstaller
 * session. It commits the session with a broadcast PendingIntent aimed at InstallReceiver.
 * isUpdateNeeded compares the remote versionCode with the installed one and, under one set of
 * conditions, stores the APK URL in apkUrl instead of asking for a prompt. readAll drains a reader
 * for the HTTP callers, while closeQuietly, capacityFor and setOf are generic helpers.
 */
package support

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import app.peldator.arrival.InstallReceiver
import callbacks.ProgressListener
import compat.SuppressedHolder
import platform.PlatformVersion
import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.LinkedHashSet

object UpdateUtils {

    @JvmField
    @Volatile
    var apkUrl: String? = null

    /**
     * With no primary exception, a close failure propagates. Otherwise it is attached to the
     * primary as suppressed, except when it is the same object, because self-suppression is
     * rejected.
     */
    fun closeQuietly(closeable: Closeable?, primaryException: Throwable?) {
        if (closeable != null) {
            if (primaryException == null) {
                closeable.close()
            } else {
                try {
                    closeable.close()
                } catch (suppressed: Throwable) {
                    if (primaryException !== suppressed) {
                        val version = PlatformVersion.version
                        // A null version counts as modern. Below API 19 Throwable.addSuppressed
                        // does not exist, so the call goes through SuppressedHolder.method, and is
                        // skipped if that is null.
                        val isLegacy = version != null && version < Build.VERSION_CODES.KITKAT
                        if (!isLegacy) {
                            primaryException.addSuppressed(suppressed)
                        } else {
                            SuppressedHolder.method?.invoke(primaryException, suppressed)
                        }
                    }
                }
            }
        }
    }

    fun downloadAndInstall(context: Context, urlString: String, progressListener: ProgressListener) {
        val connection = URL(urlString).openConnection() as HttpURLConnection
        connection.connectTimeout = 10000
        connection.readTimeout = 30000
        // The value is -1 when the server sends no length; then no progress is ever reported.
        val totalLength = connection.contentLengthLong
        // Uses a fixed name, so each download overwrites the previous file.
        val tempApk = File(context.cacheDir, "update.apk")

        connection.inputStream.use { input ->
            FileOutputStream(tempApk).use { output ->
                val buffer = ByteArray(65536)
                var bytesRead = 0L
                var lastPercent = -1
                var readCount = input.read(buffer)
                while (readCount >= 0) {
                    output.write(buffer, 0, readCount)
                    bytesRead += readCount.toLong()
                    if (totalLength > 0) {
                        // Long arithmetic keeps bytesRead*100 from overflowing. For example,
                        // 3,276,800 of 10,000,000 bytes gives 32. The listener fires only when the
                        // percentage changes, at most 101 times.
                        val currentPercent = (bytesRead * 100 / totalLength).toInt()
                        if (currentPercent != lastPercent) {
                            progressListener.onProgress(currentPercent)
                            lastPercent = currentPercent
                        }
                    }
                    readCount = input.read(buffer)
                }
            }
        }

        val installer = context.packageManager.packageInstaller
        val sessionParams = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        sessionParams.setAppPackageName(context.packageName)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Applied only on API 31 and above, where the require-user-action setting exists.
            InstallSessionConfig.requireUserAction(sessionParams)
        }
        val sessionId = installer.createSession(sessionParams)

        installer.openSession(sessionId).use { session ->
            FileInputStream(tempApk).use { fileInput ->
                session.openWrite("app.apk", 0L, tempApk.length()).use { sessionOutput ->
                    val buffer = ByteArray(65536)
                    var read = fileInput.read(buffer)
                    while (read >= 0) {
                        sessionOutput.write(buffer, 0, read)
                        read = fileInput.read(buffer)
                    }
                    // fsync flushes the written bytes to disk before commit reads them.
                    session.fsync(sessionOutput)
                }
            }
            // From API 31 a PendingIntent must state its mutability. FLAG_MUTABLE lets the
            // installer add its status extras.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or 
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                sessionId,
                Intent(context, InstallReceiver::class.java).setPackage(context.packageName),
                flags
            )
            // commit returns at once; the outcome arrives later at InstallReceiver. The cache file
            // is left in place.
            session.commit(pendingIntent.intentSender)
        }
    }

    // Hash capacity large enough to hold size elements at a 0.75 load factor
    fun capacityFor(size: Int): Int {
        var result = size
        if (result >= 0) {
            // Sizes 0 to 2 give size+1. A size of 10 gives 10/0.75+1 = 14.33, truncated to 14.
            // Negative sizes come back unchanged.
            if (result < 3) {
                result += 1
            } else if (result < 1073741824) {
                result = (result.toFloat() / 0.75f + 1.0f).toInt()
            } else {
                // At 2^30 and above, the capacity is capped at Int.MAX_VALUE.
                result = Int.MAX_VALUE
            }
        }
        return result
    }

    @JvmStatic
    fun <T> setOf(vararg elements: T): Set<T> {
        // Zero or one element returns an immutable set. Larger inputs keep insertion order and
        // drop duplicates, so setOf(a, b, a) holds two elements.
        return when (elements.size) {
            0 -> emptySet()
            1 -> Collections.singleton(elements[0])
            else -> {
                val set = LinkedHashSet<T>(capacityFor(elements.size))
                for (element in elements) {
                    set.add(element)
                }
                set
            }
        }
    }

    fun isUpdateNeeded(context: Context, remoteCode: Long, remoteVersion: String): Boolean {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28; earlier versions only expose the int versionCode.
        val currentCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            packageInfo.versionCode.toLong()
        }

        // An equal or lower remote code means no update.
        if (remoteCode <= currentCode) {
            return false
        }

        val isMotoStuck = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The default is -1 when nothing has been stored under needs_tap_at.
            val motorolaState = context.getSharedPreferences("self_update", Context.MODE_PRIVATE).getLong("needs_tap_at", -1L)
            // isMotoStuck is true only on API 31 and above, when the stored code differs from the
            // current one, the app may request installs and it was installed by itself. A lookup
            // exception counts as false.
            if (motorolaState != currentCode && context.packageManager.canRequestPackageInstalls()) {
                try {
                    val sourceInfo = context.packageManager.getInstallSourceInfo(context.packageName)
                    sourceInfo.installingPackageName == context.packageName
                } catch (e: Exception) {
                    false
                }
            } else {
                false
            }
        } else {
            false
        }

        // A self-installed build that may install packages keeps the APK URL instead of prompting
        if (isMotoStuck) {
            apkUrl = "https://downloads.example/Arrival.apk"
            // This path returns false, so no prompt is shown, but apkUrl is set for other readers.
            return false
        }

        return true
    }

    /**
     * Reads 8192-character chunks until -1 and leaves closing the reader to the caller.
     */
    fun readAll(reader: BufferedReader): String {
        val sb = StringWriter()
        val charBuffer = CharArray(8192)
        var charCount = reader.read(charBuffer)
        while (charCount >= 0) {
            sb.write(charBuffer, 0, charCount)
            charCount = reader.read(charBuffer)
        }
        return sb.toString()
    }
}
