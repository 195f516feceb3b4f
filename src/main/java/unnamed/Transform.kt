/*
 * Declares a single-method functional interface that maps a value of type P to R.
 */
package unnamed

fun interface Transform<P, R> {
    fun apply(param: P): R
}
