/*
 * Callback that copies options from an ImageCaptureConfig into a g0_2 builder.
 */
package captureconfig

import cameraimpl.ImageCaptureConfig
import com.google.firebase.storage.g0_2

fun interface OptionUnpacker {
    fun unpack(config: ImageCaptureConfig, builder: g0_2)
}
