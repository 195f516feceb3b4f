/*
 * Defines a ClassCastException subtype that carries only a message string.
 */
package unnamed

open class NullCastException(s: String) : ClassCastException(s) {
}
