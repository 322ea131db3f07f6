/*
 * Supplies a cached thread pool for I/O, created on first use, and an executor that posts each
 * task to the main looper.
 */
package executors

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

object CameraExecutors {
    private val io: Executor by lazy { Executors.newCachedThreadPool() }

    fun ioExecutor(): Executor = io

    fun mainThreadExecutor(): Executor = Executor { Handler(Looper.getMainLooper()).post(it) }
}
