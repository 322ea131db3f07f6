/*
 * Links a dual-camera output to a DualProcessor. LinkCallback, a Guava FutureCallback, passes a
 * ready SurfaceOutput to the processor held in the node's firstValue and logs failures under
 * DualSurfaceProcessorNode. DualOutConfig gives the crop, rotation, mirroring and format for each
 * camera.
 */
package dualsurface

import android.graphics.Rect
import app.camera.pipeline.CaptureSessionNode
import com.google.common.util.concurrent.FutureCallback
import logging.Logger
import surfaceprocessing.SurfaceEdge
import surfaceprocessing.SurfaceOutput

fun interface DualProcessor {
    fun onOutputSurface(output: SurfaceOutput)
}

class DualOutConfig(val primary: Output, val secondary: Output) {
    class Output(val cropRect: Rect, val rotationDegrees: Int, val mirroring: Boolean, val format: Int)
}

class LinkCallback(private val kind: Int, private val node: CaptureSessionNode, private val edge: SurfaceEdge) :
    FutureCallback<SurfaceOutput> {
    /**
     * The cast throws ClassCastException if firstValue holds anything other than a DualProcessor.
     */
    override fun onSuccess(result: SurfaceOutput) = (node.firstValue as DualProcessor).onOutputSurface(result)

    override fun onFailure(t: Throwable) = Logger.debug("DualSurfaceProcessorNode", "Failed to link $edge: $t")
}
