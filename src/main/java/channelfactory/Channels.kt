/*
 * Builds an EventChannel over a kotlinx Channel. For example, mask 6 gives SUSPEND even when
 * overflow is null, while mask 1 needs a non-null overflow or the !! throws NullPointerException.
 */
package channelfactory

import channels.EventChannel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

object Channels {
    // Bit 2 of mask marks overflow as left out, so a full channel suspends.
    fun create(capacity: Int, overflow: BufferOverflow?, onUndelivered: ((Any?) -> Unit)?, mask: Int): EventChannel =
        EventChannel(Channel(capacity, if (mask and 2 != 0) BufferOverflow.SUSPEND else overflow!!, onUndelivered))
}
