/*
 * Reads and writes boolean flags in one private preferences file, which prefs opens again on each
 * call.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences

object SpHelper {
    private const val SP_NAME = "apple_config"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

    fun getBoolean(context: Context, key: String, default: Boolean): Boolean =
        prefs(context).getBoolean(key, default)

    fun putBoolean(context: Context, key: String, value: Boolean) {
        // apply saves in the background and reports no failure to the caller.
        prefs(context).edit().putBoolean(key, value).apply()
    }
}
