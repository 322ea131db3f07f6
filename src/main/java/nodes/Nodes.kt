/*
 * Shared types for batched events: a handler receives the whole BatchBuffer at once.
 */
package nodes

import buffers.BatchBuffer

typealias BatchHandler = (BatchBuffer) -> Unit

interface NodeModifier

interface QueuedEvent
