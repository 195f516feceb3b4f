package unnamed

internal open class IndexOverflowGuard : BaseCollection() {
    /**
     * The Nothing return type lets callers use the throw as an expression, for example after ?:.
     */
    companion object {
        /**
         * Throws an [ArithmeticException] signalling an index overflow.
         */
        @JvmStatic
        internal fun throwIndexOverflow(): Nothing = throw ArithmeticException("Index overflow has happened.")
    }
}
