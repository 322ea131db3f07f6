/*
 * Helpers that always throw; throwMissingOption builds its message as prefix followed by name.
 */
package guards

object Guard {
    fun throwMissingOption(name: String, prefix: String): Nothing = throw IllegalStateException(prefix + name)

    fun throwUnsupported(): Nothing = throw UnsupportedOperationException()
}
