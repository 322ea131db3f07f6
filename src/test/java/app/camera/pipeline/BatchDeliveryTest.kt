/*
 * Checks CaptureSessionNode's batch loop. Enqueued events reach the batch handler as a list.
 * Elements that the handler leaves in the buffer are offered again together with later ones.
 * Cancelling hands leftovers to the undelivered callback without repeats. The node records
 * undelivered lists, records each batch, and clears the buffer only while consume is true.
 */
package app.camera.pipeline

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import nodes.QueuedEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BatchDeliveryTest {
    private val events = List(4) { object : QueuedEvent {} }
    private val undelivered = ArrayList<List<Any?>>()
    private val batches = ArrayList<List<Any?>>()
    private var consume = true
    private val node = CaptureSessionNode({ list -> undelivered.add(list) }, { buffer ->
        batches.add(buffer.toList())
        if (consume) buffer.clear()
    })

    @Test
    fun deliversQueuedEventsInBatchesAndKeepsUnconsumedOnes() = runBlocking {
        val loop = launch { CaptureSessionNode.processBatches(node) }
        events.take(3).forEach { assertTrue(node.enqueue(it)) }
        // runBlocking is single-threaded, so all three enqueues happen before the loop first runs;
        // this one yield lets it drain them as a single batch.
        yield()
        assertEquals(listOf(events.take(3)), batches)
        consume = false
        // With consume off, events[0] stays buffered, so the batch after events[1] is expected to
        // hold both, in order.
        node.enqueue(events[0])
        yield()
        node.enqueue(events[1])
        yield()
        assertEquals(events.take(2), batches.last())
        loop.cancel()
    }

    @Test
    fun cancellingFlushesLeftoversOnce() = runBlocking {
        consume = false
        val loop = launch { CaptureSessionNode.processBatches(node) }
        node.enqueue(events[0])
        yield()
        node.enqueue(events[1])
        loop.cancel()
        loop.join()
        // The element handed to the cancelled receiver comes back alone, the buffered one with the flush.
        assertEquals(setOf(events[0], events[1]), undelivered.flatten().toSet())
        // Reporting an error after cancelling must deliver nothing again: enqueue returns false
        // and the undelivered count stays at two.
        node.reportError(CancellationException())
        assertFalse(node.enqueue(events[2]))
        assertEquals(2, undelivered.flatten().size)
    }
}
