/*
 * Exercises the image-capture form of CaptureSessionNode on Robolectric's main thread. Each build
 * passes a config with an unpacker that writes "unpacked" into the builder, any extra options, a
 * 640x480 size and fake camera characteristics. The tests then read the node's slots: fifthValue
 * as CaptureInput, thirdValue as CaptureNode, fourthValue as ProcessingNode and secondValue as the
 * unpacked builder values.
 */
package app.camera.pipeline

import android.graphics.ImageFormat
import android.os.Looper
import android.util.Size
import cameracore.SafeCloseReader
import cameraimpl.ImageCaptureConfig
import cameraimpl.ImageInputConfig
import cameraimpl.UseCaseConfig
import capture.CaptureNode
import capture.NoMetadataReader
import captureconfig.OptionUnpacker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import processing.CaptureInput
import processing.ProcessingNode
import resultsteps.ResultStep
import steps.ProcessingStep
import usecase.TargetConfig

@RunWith(RobolectricTestRunner::class)
class CapturePipelineTest {
    private val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    private val unpacker = OptionUnpacker { _, builder -> builder.values.add("unpacked") }

    /**
     * The unpacker key comes first in mapOf, so an extra pair with the same key would replace it,
     * since mapOf keeps the last value for a key.
     */
    private fun build(vararg options: Pair<String, Any?>, withoutMetadata: Boolean = false) = CaptureSessionNode(
        ImageCaptureConfig(mapOf(UseCaseConfig.OPTION_CAPTURE_CONFIG_UNPACKER to unpacker, *options)),
        Size(640, 480), characteristics, withoutMetadata
    )

    @Test
    fun buildsSingleSurfacePipeline() {
        // With no extra options, the expected shape is JPEG only, one surface, a reader closer,
        // the packet and result steps, and no bitmap step.
        val node = build()
        val input = node.fifthValue as CaptureInput
        val captureNode = node.thirdValue as CaptureNode
        val processingNode = node.fourthValue as ProcessingNode
        assertEquals(listOf(ImageFormat.JPEG), input.outputFormats)
        assertNotNull(input.surface)
        assertNull(input.secondarySurface)
        assertTrue(captureNode.safeCloseReader is SafeCloseReader && captureNode.inputEdge === input)
        assertTrue(processingNode.inputToPacket is ProcessingStep && processingNode.jpegImageToResult is ResultStep)
        assertNull(processingNode.imageToBitmap)
        assertEquals(listOf("unpacked"), node.secondValue)
    }

    @Test
    fun buildsTwoSurfacesAndReleasesThem() {
        // Output format option 1 is expected to add a RAW_SENSOR stream ahead of JPEG, with its
        // own capture callback and reader closer.
        val node = build(ImageInputConfig.OPTION_OUTPUT_FORMAT to 1)
        val input = node.fifthValue as CaptureInput
        val captureNode = node.thirdValue as CaptureNode
        assertEquals(listOf(ImageFormat.RAW_SENSOR, ImageFormat.JPEG), input.outputFormats)
        assertNotNull(input.secondaryCaptureCallback)
        assertTrue(captureNode.secondaryCloseReader is SafeCloseReader)
        val readers = listOf(captureNode.safeCloseReader, captureNode.secondaryCloseReader).map { it as SafeCloseReader }
        // releaseOutputs completes both surfaces' termination futures at once but only queues the
        // reader closes on the main looper, so the readers stay open until the looper idles.
        node.releaseOutputs()
        assertTrue(input.surface!!.terminationFuture.isDone && input.secondarySurface!!.terminationFuture.isDone)
        assertFalse(readers.any { it.closed })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(readers.all { it.closed })
    }

    @Test
    fun keepsNoMetadataReaderAndConvertsYuvToBitmap() {
        // YUV input without metadata is expected to use a NoMetadataReader and to add a bitmap
        // conversion step.
        val node = build(ImageInputConfig.OPTION_INPUT_FORMAT to ImageFormat.YUV_420_888, withoutMetadata = true)
        assertTrue((node.thirdValue as CaptureNode).noMetadataReader is NoMetadataReader)
        assertTrue((node.fourthValue as ProcessingNode).imageToBitmap is ResultStep)
    }

    @Test
    fun rejectsMissingUnpackerReaderProviderAndOtherThreads() {
        // This config has no unpacker key, so construction fails with a message that names the
        // target from TargetConfig.
        val config = ImageCaptureConfig(mapOf(TargetConfig.OPTION_TARGET_NAME to "ImageCapture-1"))
        val missing = assertThrows(IllegalStateException::class.java) {
            CaptureSessionNode(config, Size(640, 480), characteristics, false)
        }
        assertEquals("Implementation is missing option unpacker for ImageCapture-1", missing.message)
        assertThrows(UnsupportedOperationException::class.java) {
            // Any reader proxy provider is expected to be refused with
            // UnsupportedOperationException, whatever object is given.
            build(ImageCaptureConfig.OPTION_READER_PROXY_PROVIDER to Any())
        }
        var offMain: Throwable? = null
        // Building off the main thread must throw IllegalStateException; runCatching keeps the
        // error inside the thread, and join makes offMain visible here.
        Thread { offMain = runCatching { build() }.exceptionOrNull() }.apply { start() }.join()
        assertTrue(offMain is IllegalStateException)
    }
}
