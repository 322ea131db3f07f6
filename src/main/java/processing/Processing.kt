/*
 * Data and callbacks for the capture-processing stage. CaptureInput carries the stream size, the
 * formats and the request and error edges. Its surfaces and callbacks start null until the
 * pipeline assigns them; tests expect secondarySurface to stay null when there is one output
 * format. The consumers attach to Edge listeners, and ReaderCloser wraps SafeCloseReader.close as
 * a Runnable so that it can be posted to an executor.
 */
package processing

import android.hardware.camera2.CameraCharacteristics
import android.util.Size
import cameracore.SafeCloseReader
import cameraimpl.CaptureCallback
import cameraimpl.DeferrableSurface
import capture.CaptureNode
import logging.Logger
import surfaceprocessing.Edge
import java.util.concurrent.Executor
import java.util.function.Consumer

class CaptureInput(
    val size: Size,
    val inputFormat: Int,
    val outputFormats: List<Int>,
    val withoutMetadata: Boolean,
    val requestEdge: Edge,
    val errorEdge: Edge,
) {
    var cameraCaptureCallback: CaptureCallback? = null
    var secondaryCaptureCallback: CaptureCallback? = null
    var surface: DeferrableSurface? = null
    var secondarySurface: DeferrableSurface? = null
    var postviewSurface: DeferrableSurface? = null
}

class CaptureOutput(val requestEdge: Edge, val errorEdge: Edge, val inputFormat: Int, val outputFormats: List<Int>)

// Kinds 0 and 1 take requests, kind 2 takes errors.
class CaptureNodeConsumer(private val node: CaptureNode, private val kind: Int) : Consumer<Any?> {
    override fun accept(value: Any?) {
        // This overwrites rather than queues: a later request replaces an earlier one, a null
        // clears it, and kind 2 leaves currentRequest alone.
        if (kind != 2) node.currentRequest = value
    }
}

// Kind 0 takes requests, kind 1 errors.
class ProcessingConsumer(private val node: ProcessingNode, private val kind: Int) : Consumer<Any?> {
    /**
     * Every kind other than 0 is logged as an error; for example, kind 1 with value x logs "error
     * x".
     */
    override fun accept(value: Any?) = Logger.debug("ProcessingNode", (if (kind == 0) "request " else "error ") + value)
}

/**
 * The step slots are untyped and start null; tests expect imageToBitmap to be set only for YUV
 * input.
 */
class ProcessingNode(val executor: Executor?, val characteristics: CameraCharacteristics) {
    var inputEdge: Any? = null
    var inputToPacket: Any? = null
    var imageToJpegBytes: Any? = null
    var jpegBytesToCroppedBitmap: Any? = null
    var jpegBytesToDisk: Any? = null
    var jpegBytesToImage: Any? = null
    var bitmapToJpegBytes: Any? = null
    var jpegImageToResult: Any? = null
    var imageToBitmap: Any? = null
    val quirks: List<Any?> = emptyList()
    val hasJpegMetadataQuirk = false
}

class ReaderCloser(private val reader: SafeCloseReader?, private val kind: Int) : Runnable {
    override fun run() {
        // A null reader makes run do nothing; SafeCloseReader makes repeated runs harmless.
        reader?.close()
    }
}
