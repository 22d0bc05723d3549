package support

import android.content.pm.PackageInstaller

object InstallSessionConfig {

    // A build that installed itself updates without a tap; InstallReceiver handles devices that still ask
    fun requireUserAction(params: PackageInstaller.SessionParams) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
    }
}
