/*
 * Surface plumbing for processing nodes. A SurfaceEdge holds a stream spec, link and close flags,
 * and a SettableSurface whose future completes once some consumer sets a Surface.
 * OutputLinkFunction, a Guava AsyncFunction, turns the ready Surface into a SurfaceOutput that
 * carries the configured format and both camera inputs.
 */
package surfaceprocessing

import android.util.Size
import android.view.Surface
import cameracore.CameraInputInfo
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.util.function.Consumer

class Edge {
    var listener: Consumer<Any?>? = null
}

class SurfaceEdge(val streamSpec: StreamSpec, val hasCameraTransform: Boolean) {
    /**
     * Tests expect a second link on the same edge to fail with "Consumer can only be linked once."
     */
    var hasConsumer = false
    var closed = false
    val settableSurface = SettableSurface()

    /**
     * Throws IllegalStateException once closed is set; tests expect linking a closed edge to fail
     * this way.
     */
    fun checkNotClosed() = check(!closed) { "Edge is already closed." }

    class StreamSpec(val resolution: Size)

    class SettableSurface {
        val surface: SettableFuture<Surface> = SettableFuture.create()

        fun surfaceFuture(): ListenableFuture<Surface> = surface
    }
}

data class SurfaceOutput(val surface: Surface, val format: Int, val primaryInput: CameraInputInfo, val secondaryInput: CameraInputInfo)

class OutputLinkFunction(
    private val edge: SurfaceEdge,
    private val settableSurface: SurfaceEdge.SettableSurface,
    private val format: Int,
    private val primaryInput: CameraInputInfo,
    private val secondaryInput: CameraInputInfo,
) : AsyncFunction<Surface, SurfaceOutput> {
    override fun apply(surface: Surface): ListenableFuture<SurfaceOutput> =
        Futures.immediateFuture(SurfaceOutput(surface, format, primaryInput, secondaryInput))
}
