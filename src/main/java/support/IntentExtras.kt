/*
 * Reads the Intent stored under EXTRA_INTENT, or null when it is absent.
 */
package support

import android.content.Intent

object IntentExtras {

    @JvmStatic
    fun getParcelableIntent(intent: Intent): Intent? {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
    }
}
