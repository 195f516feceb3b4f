package unnamed

import kotlin.math.roundToInt

object NumberUtils {
    /** Drops the fraction, so 2.9 gives 2 and -2.9 gives -2. */
    fun toInt(value: Float): Int = value.toInt()

    /** Rounds half up, so 2.5 gives 3. */
    fun roundToInt(value: Float): Int = value.roundToInt()
}
