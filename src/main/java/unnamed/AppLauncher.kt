package unnamed

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Toast

object AppLauncher {

    /**
     * Starts pkg's launch activity. An unknown package throws from getPackageInfo and reaches the
     * catch toast. No launch intent shows the other toast.
     */
    fun launchPackage(context: Context, pkg: String) {
        val packageManager: PackageManager = context.packageManager
        try {
            val packageInfo = packageManager.getPackageInfo(pkg, 0)
            val launcher = packageInfo?.packageName
            val intent = packageManager.getLaunchIntentForPackage(launcher.orEmpty())
            when {
                intent != null -> {
                    // Required when context is not an Activity.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                }
                else -> Toast.makeText(context, "应用不存在", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "暂时无法分享", Toast.LENGTH_SHORT).show()
        }
    }

}
