/*
 * checkState throws IllegalStateException with message when condition is false; combineCallbacks
 * calls a and then b, so if a throws, b never runs.
 */
package util

import cameraimpl.CaptureCallback

object Checks {
    fun checkState(message: String, condition: Boolean) = check(condition) { message }

    fun combineCallbacks(a: CaptureCallback, b: CaptureCallback) = CaptureCallback {
        a.onCaptureCompleted(it)
        b.onCaptureCompleted(it)
    }
}
