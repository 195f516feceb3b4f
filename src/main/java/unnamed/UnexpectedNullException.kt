package unnamed

/**
 * Subclass of NullPointerException, so existing NPE handlers also catch it.
 */
open class UnexpectedNullException : NullPointerException()
