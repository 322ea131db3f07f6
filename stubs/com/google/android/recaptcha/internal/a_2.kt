// Stand-in for the outside reporting helper: it writes the message to the log as an error and returns.
package com.google.android.recaptcha.internal

import android.util.Log

object a_2 {
    fun z(message: String) = x(message)

    fun x(message: String) {
        Log.e("a_2", message)
    }
}
