/*
 * Camera configuration and reader plumbing. ImageCaptureConfig answers option lookups from a plain
 * map, with a default given on each call. DeferrableSurface signals its release through a future.
 * ImageReaderProxy forwards ImageReader callbacks through the main looper to the caller's
 * executor.
 */
package cameraimpl

import android.graphics.ImageFormat
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import cameracore.DynamicRange
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.Executor

interface CameraInternal

fun interface CaptureCallback {
    fun onCaptureCompleted(result: Any?)
}

open class DeferrableSurface {
    val terminationFuture: SettableFuture<Void?> = SettableFuture.create()

    fun close() {
        // A second close is harmless, because SettableFuture.set returns false once the future is
        // done.
        terminationFuture.set(null)
    }
}

class ImageCaptureConfig(private val options: Map<String, Any?>) {
    /**
     * Presence decides, not nullness: a key mapped to null returns null rather than default.
     */
    fun retrieveOption(option: String, default: Any?): Any? = if (option in options) options[option] else default

    /**
     * A missing key gives ImageFormat.JPEG; a null or non-Int stored value makes the cast throw.
     */
    fun getInputFormat(): Int = retrieveOption(ImageInputConfig.OPTION_INPUT_FORMAT, ImageFormat.JPEG) as Int

    companion object {
        const val OPTION_BUFFER_FORMAT = "bufferFormat"
        const val OPTION_READER_PROXY_PROVIDER = "readerProxyProvider"
    }
}

object ImageInputConfig {
    const val OPTION_OUTPUT_FORMAT = "outputFormat"
    const val OPTION_INPUT_FORMAT = "inputFormat"
}

object UseCaseConfig {
    const val OPTION_CAPTURE_CONFIG_UNPACKER = "captureConfigUnpacker"
}

open class ImageReaderProxy(private val reader: ImageReader) {
    val surface get() = reader.surface

    fun setOnImageAvailableListener(listener: ImageReader.OnImageAvailableListener, executor: Executor) {
        // The reader callback runs on the main looper first and only then hands the listener to
        // executor, so no listener fires until the main thread handles the post.
        reader.setOnImageAvailableListener({ executor.execute { listener.onImageAvailable(it) } }, Handler(Looper.getMainLooper()))
    }

    fun close() = reader.close()
}

data class OutputConfig(
    val surface: DeferrableSurface,
    val sharedSurfaces: List<DeferrableSurface>,
    val mirrorMode: Int,
    val surfaceGroupId: Int,
    val dynamicRange: DynamicRange,
)
