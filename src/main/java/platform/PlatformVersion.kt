package platform

object PlatformVersion {

    // The Android SDK level, or null off Android
    val version: Int? = try {
        Class.forName("android.os.Build\$VERSION").getField("SDK_INT").getInt(null)
    } catch (e: Throwable) {
        null
    }
}
