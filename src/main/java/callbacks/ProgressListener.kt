/*
 * Callback for a progress value, typed Any? both in and out.
 */
package callbacks

interface ProgressListener {
    fun onProgress(percent: Any?): Any?
}
