/*
 * Image listener that acquires the next image and closes it right away, so no acquired image stays
 * held; a null image is skipped by the safe call.
 */
package callbacks

import android.media.ImageReader
import capture.CaptureNode

class ReaderListener(private val node: CaptureNode, private val kind: Int) : ImageReader.OnImageAvailableListener {
    override fun onImageAvailable(reader: ImageReader) {
        reader.acquireNextImage()?.close()
    }
}
