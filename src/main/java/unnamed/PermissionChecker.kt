package unnamed

import android.app.AppOpsManager
import android.content.Context
import android.os.Binder
import com.evlania.apple.service.CommonAccessibilityService

object PermissionChecker {

    /**
     * Reads the app-op through reflection. A missing service, a lookup or invocation failure, or a
     * failed cast yields false instead of throwing.
     */
    fun hasOverlayPermission(context: Context): Boolean {
        return try {
            val manager = context.getSystemService(Context.APP_OPS_SERVICE)
                ?: return false
            val aClass = manager.javaClass
            val method = aClass.getMethod(
                "checkOp",
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                String::class.java
            ) ?: return false
            // op 24 is OP_SYSTEM_ALERT_WINDOW
            val result = method.invoke(
                manager, 24, Binder.getCallingUid(),
                context.packageName
            ) as Int
            // Only MODE_ALLOWED counts. Every other mode returns false.
            result == AppOpsManager.MODE_ALLOWED
        } catch (ignore: Exception) {
            false
        }
    }

    /**
     * Whether the accessibility service is active.
     */
    fun isAccessibilityEnabled(context: Context?): Boolean {
        // The context argument is unused. The result depends only on whether the service reports
        // itself running.
        return CommonAccessibilityService.isRunning()
    }

}
