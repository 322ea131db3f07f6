/*
 * Creates a new MutableStateFlow holding initial; each call gives an independent flow.
 */
package state

import kotlinx.coroutines.flow.MutableStateFlow

object MutableStateFactory {
    fun <T> create(initial: T) = MutableStateFlow(initial)
}
