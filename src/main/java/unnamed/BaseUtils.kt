/*
 * An empty open class that other classes may subclass.
 */
package unnamed

open class BaseUtils
