/*
 * Handles install-session status broadcasts for this app's self-update and only acts when the
 * installer is waiting for the user to confirm. It pulls the confirmation intent out of the
 * broadcast and, if the app is in the foreground, launches it directly. If that launch fails, it
 * falls back to a plain view-and-install intent for the cached update.apk. In the background it
 * instead saves the currently installed version code into the "self_update" preferences under
 * "needs_tap_at".
 */
package app.peldator.arrival;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import support.IntentExtras;

import java.io.File;

/**
 * 收到安裝結果。
 * - STATUS_PENDING_USER_ACTION(-1)：要使用者點一下才裝：
 *     · 主程式在前景 → 直接開確認畫面。
 *     · 主程式不在前景 → 記下目前的版本號（needs_tap_at）。
 * - 其他狀態：什麼都不做。
 */
public final class InstallReceiver extends BroadcastReceiver {
    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A missing status extra gets a sentinel that never equals STATUS_PENDING_USER_ACTION, so
        // the broadcast is then ignored.
        final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 
            -99);  // default if missing

        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            return;
        }

        // Extract the confirmation intent
        Intent confirmIntent;
        // From TIRAMISU the untyped getParcelableExtra is deprecated, so the lookup goes through
        // the IntentExtras helper there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            confirmIntent = IntentExtras.getParcelableIntent(intent);
        } else {
            confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }

        if (confirmIntent == null) {
            return;
        }

        // Check if app is in foreground
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        // A lower importance value means more important, so anything at or above foreground
        // priority counts as in the foreground.
        ActivityManager.getMyMemoryState(info);
        boolean inForeground = info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;

        if (inForeground) {
            // Show confirmation immediately
            try {
                // A receiver context has no task of its own, so NEW_TASK is required to start the
                // confirmation screen.
                ctx.startActivity(confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e) {
                // Fall back to manual install via content URI
                String authority = ctx.getPackageName() + ".updateapk";
                // The fallback runs only when a provider is registered under the package name plus
                // ".updateapk" and the APK exists in the cache dir.
                boolean providerExists = ctx.getPackageManager().resolveContentProvider(authority, 0) != null;
                File apk = new File(ctx.getCacheDir(), "update.apk");
                
                if (providerExists && apk.exists()) {
                    try {
                        Intent manualInstall = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(
                                Uri.parse("content://" + authority + "/update.apk"),
                                "application/vnd.android.package-archive"
                            )
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        ctx.startActivity(manualInstall);
                    } catch (Exception ignored) {
                        // Graceful failure
                    }
                }
            }
        } else {
            // App is in background; store version for later
            SharedPreferences.Editor editor = ctx.getSharedPreferences("self_update", Context.MODE_PRIVATE).edit();
            PackageInfo pkgInfo;
            try {
                pkgInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // Looking up the app's own package should not fail; the checked exception is
                // rethrown unchanged instead of being wrapped.
                throw sneakyThrow(e);
            }
            
            long versionCode;
            // getLongVersionCode exists only from P; older releases fall back to the int
            // versionCode, widened to long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = pkgInfo.getLongVersionCode();
            } else {
                versionCode = pkgInfo.versionCode;
            }
            
            editor.putLong("needs_tap_at", versionCode).apply();
        }
    }

    // 原樣拋出受檢例外，不另外包裝
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the checked exception escapes
        // undeclared. The RuntimeException return type lets callers write "throw", which keeps
        // pkgInfo definitely assigned.
        throw (T) thrown;
    }
}
