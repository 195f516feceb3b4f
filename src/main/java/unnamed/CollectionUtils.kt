/*
 * Offers membership and index lookup over any Iterable. It uses the collection's own contains or
 * indexOf when it has one and otherwise scans by equality, returning -1 when the item is absent.
 */
package unnamed

open class CollectionUtils : BaseUtils() {
    companion object {
        @JvmStatic
        fun <T> contains2(iterable: Iterable<T>, item: T): Boolean {
            return if (iterable is Collection<*>) iterable.contains(item) else indexOf2(
                iterable,
                item
            ) >= 0
        }

        @JvmStatic
        fun <T> indexOf2(iterable: Iterable<T>, item: T): Int {
            if (iterable is List) {
                return iterable.indexOf(item)
            }
            var index = 0
            for (element in iterable) {
                // After Int.MAX_VALUE elements the counter wraps to a negative value, and
                // IndexOverflowGuard is called instead of returning a bogus index.
                if (index < 0) {
                    IndexOverflowGuard.throwIndexOverflow()
                }
                if (item == element) {
                    return index
                }
                index++
            }
            return -1
        }
    }
}
