/*
 * Shows a setup screen with three sliders: one opens the accessibility settings, one requests the
 * overlay permission, and one starts or stops MainFloatService once both are granted. Click
 * handlers read each slider's openState. refreshStatus rewrites those states on every onResume
 * from PermissionChecker and MainFloatService.isRunning. A privacy agreement dialog blocks first
 * use until it is confirmed.
 */
package com.evlania.apple.activity

import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.evlania.apple.R
import com.evlania.apple.app.AppleApplication
import com.evlania.apple.service.MainFloatService
import com.evlania.apple.util.CommonConfig
import com.evlania.apple.view.SlideProcessView
import unnamed.AgreementDialogFragment
import unnamed.AppLauncher
import unnamed.ClipboardHolder
import unnamed.PermissionChecker
import unnamed.ScreenUtils
import unnamed.copyText
import unnamed.onClick

class MainActivity : AppCompatActivity() {
    /**
     * Maps a view id to the view found for it; findCachedView fills it lazily and it lives as long
     * as the activity.
     */
    private val viewCache = mutableMapOf<Int, View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Record the window height once the layout has settled; it is the portrait height, so only
        // a portrait window records it.
        window.decorView.postDelayed({
            if (!ScreenUtils.isLandscape()) ScreenUtils.cachedHeight = window.decorView.height
        }, 1000)

        // Opens the accessibility settings only while the slider shows off; an on slider ignores
        // taps. onResume picks up the new state when the user returns.
        findCachedView<SlideProcessView>(R.id.spv_main_acc).onProcessClick = {
            if (!findCachedView<SlideProcessView>(R.id.spv_main_acc).openState) {
                val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                intent.flags = FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
        }
        findCachedView<SlideProcessView>(R.id.spv_main_float).onProcessClick = {
            if (!findCachedView<SlideProcessView>(R.id.spv_main_float).openState) {
                // Opens the overlay permission page for this package through the package: URI; the
                // slider is updated by onResume on return.
                startActivityForResult(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")
                    ), 1
                )
            }
        }
        // Checks accessibility first, then overlay, and toasts about the first one missing. Only
        // when both sliders are on does it start the service if it is not running, or stop it
        // otherwise.
        findCachedView<SlideProcessView>(R.id.spv_main_run).onProcessClick = {
            if (!findCachedView<SlideProcessView>(R.id.spv_main_acc).openState) {
                Toast.makeText(this, "请先开启无障碍服务", Toast.LENGTH_SHORT).show()
            } else if (!findCachedView<SlideProcessView>(R.id.spv_main_float).openState) {
                Toast.makeText(this, "请先开启悬浮窗权限", Toast.LENGTH_SHORT).show()
            } else {
                if (!MainFloatService.isRunning()) {
                    MainFloatService.start(AppleApplication.getAppContext())
                } else {
                    stopService(Intent(this, MainFloatService::class.java))
                }
                // Give the service time to start or stop before refreshing the state
                findCachedView<SlideProcessView>(R.id.spv_main_run).postDelayed({
                    refreshStatus()
                }, 1000)
            }
        }
        findCachedView<TextView>(R.id.tv_main_privacy).onClick {
            val intent = Intent(this, PrivacyActivity::class.java)
            startActivity(intent)
        }
        findCachedView<TextView>(R.id.tv_main_wechat).onClick {
            // Copies a fixed account name to the clipboard, confirms it with a toast, then asks
            // AppLauncher to launch a fixed package.
            ClipboardHolder.mClipboardManager.copyText("example_user")
            Toast.makeText(this, "已复制:example_user", Toast.LENGTH_SHORT).show()
            AppLauncher.launchPackage(this, "com.tencent.mm")
        }
        showPrivacyDialog()
    }

    /**
     * Returns the cached view or looks it up with findViewById. Only non-null results are stored,
     * so a failed lookup repeats on the next call. The reified T makes the cast checked at run
     * time.
     */
    private inline fun <reified T : View> findCachedView(id: Int): T {
        val cached = viewCache[id]
        if (cached != null) return cached as T
        val view = findViewById<T>(id)
        if (view != null) {
            viewCache[id] = view
        }
        return view
    }

    /**
     * Does nothing once CommonConfig records consent. The dialog cannot be cancelled, so the user
     * must choose: cancel finishes this activity, confirm stores consent, and the privacy link
     * opens PrivacyActivity.
     */
    fun showPrivacyDialog() {
        if (!CommonConfig.isConfirmPrivacy()) {
            val dialog = AgreementDialogFragment()
            dialog.isCancelable = false
            dialog.cancelCallback = {
                finish()
            }
            dialog.confirmCallback = {
                CommonConfig.setConfirmPrivacy(true)
            }
            dialog.privacyCallback = {
                dialog.startActivity(Intent(this, PrivacyActivity::class.java))
            }
            dialog.show(supportFragmentManager, "agree")
        }
    }

    override fun onResume() {
        super.onResume()
        refreshStatus()
    }

    /**
     * Each state is set before its subtitle, because the subtitle reads openState back from the
     * same view. For example, with accessibility enabled, the first slider turns on and shows the
     * enabled text.
     */
    private fun refreshStatus() {
        findCachedView<SlideProcessView>(R.id.spv_main_acc).setOpenedState(PermissionChecker.isAccessibilityEnabled(this))
        findCachedView<SlideProcessView>(R.id.spv_main_acc).setSubTitle(
            "无障碍服务" + (if (findCachedView<SlideProcessView>(R.id.spv_main_acc).openState) "已" else "未") + "开启"
        )
        findCachedView<SlideProcessView>(R.id.spv_main_float).setOpenedState(PermissionChecker.hasOverlayPermission(this))
        findCachedView<SlideProcessView>(R.id.spv_main_float).setSubTitle(
            "悬浮窗权限" + (if (!findCachedView<SlideProcessView>(R.id.spv_main_float).openState) "未" else "已") + "开启"
        )
        findCachedView<SlideProcessView>(R.id.spv_main_run).setOpenedState(MainFloatService.isRunning())
        findCachedView<SlideProcessView>(R.id.spv_main_run).setSubTitle(
            if (findCachedView<SlideProcessView>(R.id.spv_main_run).openState) "服务正在运行" else "功能未运行"
        )
    }

}
