/*
 * Tests linking a dual-camera output edge. The node holds two cameras and a DualProcessor that
 * records each output. linkOutputEdge receives a 1920x1080 primary edge that has a camera
 * transform, a 640x480 secondary edge that has none, and one config-to-edge entry.
 */
package app.camera.pipeline

import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.os.Looper
import android.util.Size
import android.view.Surface
import cameracore.CameraInputInfo
import cameraimpl.CameraInternal
import dualsurface.DualOutConfig
import dualsurface.DualProcessor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import surfaceprocessing.SurfaceEdge
import surfaceprocessing.SurfaceOutput

@RunWith(RobolectricTestRunner::class)
class DualSurfaceTest {
    private val primaryCamera = object : CameraInternal {}
    private val secondaryCamera = object : CameraInternal {}
    private val outputs = ArrayList<SurfaceOutput>()
    private val node = CaptureSessionNode(primaryCamera, secondaryCamera, DualProcessor { outputs.add(it) })
    private val primaryEdge = SurfaceEdge(SurfaceEdge.StreamSpec(Size(1920, 1080)), true)
    private val secondaryEdge = SurfaceEdge(SurfaceEdge.StreamSpec(Size(640, 480)), false)
    private val config = DualOutConfig(
        DualOutConfig.Output(Rect(0, 0, 1920, 1080), 90, true, 34),
        DualOutConfig.Output(Rect(0, 0, 640, 480), 180, false, 35)
    )

    private fun link(edge: SurfaceEdge) =
        node.linkOutputEdge(primaryCamera, secondaryCamera, primaryEdge, secondaryEdge, mapOf(config to edge).entries.first())

    @Test
    fun linksOutputToProcessorOnceSurfaceIsReady() {
        val outputEdge = SurfaceEdge(SurfaceEdge.StreamSpec(Size(1280, 720)), false)
        link(outputEdge)
        val surface = Surface(SurfaceTexture(0))
        // Setting the surface completes the edge's future; outputs is read only after the main
        // looper idles, which is where the link result is expected to arrive.
        outputEdge.settableSurface.surface.set(surface)
        shadowOf(Looper.getMainLooper()).idle()
        val output = outputs.single()
        assertSame(surface, output.surface)
        assertEquals(34, output.format)
        // The primary input is expected to combine the primary edge's resolution with the primary
        // config's crop, rotation 90 and mirroring, and to carry primaryCamera.
        assertEquals(CameraInputInfo(Size(1920, 1080), Rect(0, 0, 1920, 1080), primaryCamera, 90, true), output.primaryInput)
        // The secondary input takes the 640x480 values and rotation 180, and its camera is null,
        // matching the secondary edge's false camera-transform flag.
        assertEquals(CameraInputInfo(Size(640, 480), Rect(0, 0, 640, 480), null, 180, false), output.secondaryInput)
    }

    @Test
    fun refusesSecondLinkAndClosedEdge() {
        val outputEdge = SurfaceEdge(SurfaceEdge.StreamSpec(Size(1280, 720)), false)
        link(outputEdge)
        // A second link of the same output edge must throw with this exact message.
        val twice = assertThrows(IllegalStateException::class.java) { link(outputEdge) }
        assertEquals("Consumer can only be linked once.", twice.message)
        val closedEdge = SurfaceEdge(SurfaceEdge.StreamSpec(Size(1280, 720)), false).apply { closed = true }
        // A closed edge is refused as well; none of these links ever gets a surface, so idling
        // must leave outputs empty.
        assertThrows(IllegalStateException::class.java) { link(closedEdge) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, outputs.size)
    }
}
