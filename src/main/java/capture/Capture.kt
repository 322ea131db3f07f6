/*
 * Mutable capture state that pipeline pieces fill in, plus a reader proxy for images without
 * capture metadata; CaptureCallbackAdapter and CaptureNodeConsumer write currentRequest.
 */
package capture

import android.media.ImageReader
import cameraimpl.ImageReaderProxy

class CaptureNode {
    var currentRequest: Any? = null
    var noMetadataReader: NoMetadataReader? = null
    var inputEdge: Any? = null
    var safeCloseReader: Any? = null
    var secondaryCloseReader: Any? = null
    var outputEdge: Any? = null
}

class NoMetadataReader(handle: ImageReader) : ImageReaderProxy(handle)
