/*
 * Defines an unchecked exception that takes either no message or an optional one.
 */
package unnamed

class AppRuntimeException : RuntimeException {
    constructor()

    constructor(message: String?) : super(message)
}
