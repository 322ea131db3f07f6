/*
 * Minimal dependency container: a factory builds an object from a container that resolves
 * Qualified keys.
 */
package components

class Qualified

fun interface ComponentContainer {
    fun get(qualified: Qualified): Any?
}

interface ComponentFactory {
    fun create(container: ComponentContainer): Any?
}
