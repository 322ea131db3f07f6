/*
 * Camera-side pieces the capture pipeline links together, each with little logic of its own.
 * MetadataImageReader opens a real ImageReader through ImageReaderFactory when it is constructed.
 * SafeCloseReader wraps such a proxy so that its close runs at most once, however many callers ask
 * for it. CaptureCallbackAdapter ties a finished capture back to a CaptureNode.
 */
package cameracore

import android.graphics.Rect
import android.media.ImageReader
import android.util.Size
import android.view.Surface
import cameraimpl.CameraInternal
import cameraimpl.CaptureCallback
import cameraimpl.DeferrableSurface
import cameraimpl.ImageReaderProxy
import capture.CaptureNode

data class CameraInputInfo(
    val resolution: Size,
    val cropRect: Rect,
    val camera: CameraInternal?,
    val rotation: Int,
    val mirroring: Boolean,
)

class CaptureCallbackAdapter(private val node: CaptureNode, private val kind: Int) : CaptureCallback {
    override fun onCaptureCompleted(result: Any?) {
        // Any completed capture clears the pending request, whatever the result holds.
        node.currentRequest = null
    }
}

class DynamicRange

interface WorkScheduler

object ImageReaderFactory {
    fun create(width: Int, height: Int, format: Int, maxImages: Int): ImageReader =
        ImageReader.newInstance(width, height, format, maxImages)
}

class MetadataImageReader(width: Int, height: Int, format: Int, maxImages: Int) :
    ImageReaderProxy(ImageReaderFactory.create(width, height, format, maxImages)) {
    val cameraCaptureCallback = CaptureCallback { }
}

class ImmediateSurface(val surface: Surface, val size: Size, val format: Int) : DeferrableSurface()

class SafeCloseReader(private val reader: ImageReaderProxy) {
    var closed = false
        private set

    fun close() {
        if (!closed) {
            // closed is set before the reader closes, so a later call does nothing even if this
            // close throws.
            closed = true
            reader.close()
        }
    }
}

class JpegEncoder(val quirks: List<Any?>)
