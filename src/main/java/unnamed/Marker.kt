/*
 * Declares an empty interface with a covariant type parameter R and no members.
 */
package unnamed

interface Marker<out R>
