/*
 * Unit of work that a WorkerThread runs by calling execute.
 */
package callbacks

interface Job {
    fun execute()
}
