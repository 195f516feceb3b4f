/*
 * Launches MainActivity, draws its window and any dialog still showing to PNG files, and prints
 * every visible text, parent before children.
 */
package com.evlania.apple

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evlania.apple.activity.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start under Robolectric: AppleApplication from the manifest, then MainActivity as the
 * launcher starts it. Writes target/start/main.png and target/start/privacy_dialog.png and prints
 * the texts shown. Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        // setup runs create, start, resume and visible, and the idle then runs whatever they
        // posted to the main thread before anything is drawn.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val dir = File("target/start").apply { mkdirs() }
        show("main screen", activity.window.decorView, File(dir, "main.png"))
        val dialog = ShadowDialog.getLatestDialog()
        // getLatestDialog is null when no dialog was ever made, and a dismissed one still counts
        // as the latest, so both checks are needed.
        if (dialog != null && dialog.isShowing) {
            show("privacy dialog", dialog.window!!.decorView, File(dir, "privacy_dialog.png"))
        }
    }

    private fun show(name: String, view: View, png: File) {
        // createBitmap throws when either side is zero, so the view must already be laid out.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name (${png.path})")
        printTexts(view)
    }

    private fun printTexts(view: View) {
        // A hidden group skips its whole subtree, so no text under it prints.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
