/*
 * checkMainThread throws IllegalStateException unless it is called on the main looper's thread.
 */
package support

import android.os.Looper

interface NodeOwner

object Threads {
    fun checkMainThread() = check(Looper.getMainLooper().isCurrentThread) { "Not in application's main thread" }
}
