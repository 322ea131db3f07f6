/*
 * Undelivered-element hook: each element it receives is wrapped in a one-element list and passed
 * to the BatchCallback held in the node's firstValue.
 */
package handlers

import app.camera.pipeline.CaptureSessionNode
import batching.BatchCallback

class UndeliveredHandler(private val node: CaptureSessionNode, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(element: Any?) {
        (node.firstValue as BatchCallback).invoke(listOf(element))
    }
}
