/*
 * Applies one UI change to MainActivity, chosen by mode, with actionText as its only argument.
 * Mode 0 asks whether to update to the version named in actionText and hands the positive button
 * to UpdateDialogListener. Mode 1 shows actionText as status, re-enables the fill button and hides
 * the soft keyboard. Mode 2 types actionText into the web view as key events. Any other mode shows
 * fixed instructions and loads actionText as a URL. Every branch touches views, so it must run on
 * the UI thread, which is how VersionChecker posts it.
 */
package support

import android.app.AlertDialog
import android.content.Context
import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import app.peldator.arrival.MainActivity

class UiAction(
    val activity: MainActivity,
    val actionText: String,
    val mode: Int
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                // Skips the dialog when the activity is finishing, because it could no longer
                // attach a window.
                if (!activity.isFinishing) {
                    AlertDialog.Builder(activity)
                        .setTitle("入境卡小幫手有新版")
                        .setMessage("新版本 $actionText，要現在更新嗎？")
                        .setPositiveButton("更新", UpdateDialogListener(activity))
                        .setNegativeButton("之後再說", null)
                        .show()
                }
            }
            1 -> {
                val limit = 200
                // This is min(200, length): a 350-character message shows its first 200
                // characters, and a 50-character one shows whole.
                val cutLength = if (limit <= actionText.length) limit else actionText.length
                activity.status.text = actionText.substring(0, cutLength)
                activity.fillBtn.isEnabled = true
                val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Hiding the keyboard needs the web view's window token; flags 0 means no
                // conditions.
                manager.hideSoftInputFromWindow(activity.web.windowToken, 0)
            }
            2 -> {
                activity.web.requestFocus()
                val keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
                // getEvents returns null when any character has no key sequence in the virtual
                // keyboard map, such as many non-Latin characters.
                val events = keyCharacterMap.getEvents(actionText.toCharArray())
                if (events != null) {
                    for (event in events) {
                        activity.web.dispatchKeyEvent(event)
                    }
                } else {
                    // No key mapping: send each character as a raw text event
                    for (char in actionText) {
                        // This KeyEvent constructor builds a single event carrying the text
                        // itself, so unmapped characters still reach the page one at a time.
                        activity.web.dispatchKeyEvent(KeyEvent(SystemClock.uptimeMillis(), char.toString(), 0, 0))
                    }
                }
            }
            else -> {
                activity.status.text = "每一頁按「⚡ 自動填這頁」。護照號碼、驗證碼、送出請自己來。"
                // The URL comes straight from actionText with no checks.
                activity.web.loadUrl(actionText)
            }
        }
    }
}
