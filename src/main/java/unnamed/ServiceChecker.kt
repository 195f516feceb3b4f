/*
 * Reports whether a service whose class name equals serviceName is among the at most 30 running
 * services that ActivityManager returns. A null or empty name returns false.
 */
package unnamed

import android.app.ActivityManager
import android.content.Context

object ServiceChecker {
    @JvmStatic
    fun isServiceRunning(context: Context, serviceName: String?): Boolean {
        if ("" == serviceName || serviceName == null) return false

        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val serviceList =
            activityManager.getRunningServices(30)
        return serviceList.any { service ->
            service.service.className == serviceName
        }
    }
}
