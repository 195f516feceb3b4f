package unnamed

/**
 * A fun interface, so a Kotlin lambda converts to it directly.
 */
fun interface ValueSupplier<R> {
    fun get(): R
}
