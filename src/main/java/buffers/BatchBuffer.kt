/*
 * Deque of nullable elements whose count property reads the current size.
 */
package buffers

class BatchBuffer : java.util.ArrayDeque<Any?>() {
    val count: Int
        get() = size
}
