/*
 * Wraps a Channel so that the non-suspending calls return the ChannelFailure marker instead of a
 * result object; requireValue turns that marker into IllegalStateException.
 */
package channels

import kotlinx.coroutines.channels.Channel

object ChannelFailure

class EventChannel(private val channel: Channel<Any?>) {
    suspend fun receive(): Any? = channel.receive()

    /**
     * An empty or closed channel yields ChannelFailure, while a received null stays null, so null
     * is a valid element.
     */
    fun tryReceive(): Any? = channel.tryReceive().let { if (it.isSuccess) it.getOrNull() else ChannelFailure }

    fun trySend(e: Any?): Any? = if (channel.trySend(e).isSuccess) e else ChannelFailure

    /**
     * Returns close's result, which is false when the channel was already closed; cancel also
     * drops any buffered elements.
     */
    fun closeOrCancel(cancel: Boolean, cause: Throwable?): Boolean =
        channel.close(cause).also { if (cancel) channel.cancel() }
}

object ChannelResults {
    fun requireValue(value: Any?) = check(value !is ChannelFailure) { "Channel gave no value" }
}
