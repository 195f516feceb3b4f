/*
 * Robolectric tests press and release a CommonScaleContainer with synthetic touches, then check
 * its scale, its drawn colour and the toast it shows. Each step waits 300 ms so animations settle
 * before any value is read.
 */
package com.evlania.scale_module

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.MotionEvent
import com.evlania.apple.R
import com.evlania.apple.TestHost.app
import com.evlania.apple.TestHost.idle
import com.evlania.apple.TestHost.launchMain
import com.evlania.apple.TestHost.touch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The main screen's rows are these cards; the run row's click shows a toast while accessibility is off. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CommonScaleContainerTest {

    private fun card(): CommonScaleContainer = launchMain().findViewById(R.id.spv_main_run)

    /**
     * Draws the view into a new bitmap and samples the pixel at the horizontal centre, two rows
     * down, so the pressed overlay shows up; it needs a non-zero width and height.
     */
    private fun CommonScaleContainer.colour(): Int {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return bitmap.getPixel(width / 2, 2)
    }

    @Test
    fun pressShrinksAndDarkensAndReleaseInsideClicks() {
        val card = card()
        touch(card, MotionEvent.ACTION_DOWN)
        idle(300)
        assertEquals(0.98f, card.scaleX, 0.001f)
        // A red value of 245 instead of 255 shows a darker layer over the white background.
        assertEquals(245, Color.red(card.colour()))

        touch(card, MotionEvent.ACTION_UP)
        idle(300)
        assertEquals(1f, card.scaleX, 0.001f)
        assertEquals(Color.WHITE, card.colour())
        assertEquals("请先开启无障碍服务", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun releaseOutsideOrCancelOnlyRestores() {
        val card = card()
        touch(card, MotionEvent.ACTION_DOWN)
        idle(300)
        // x at width + 10 puts the release outside the card, so it restores without clicking.
        touch(card, MotionEvent.ACTION_UP, x = card.width + 10f)
        idle(300)
        assertEquals(1f, card.scaleX, 0.001f)
        assertEquals(Color.WHITE, card.colour())

        touch(card, MotionEvent.ACTION_DOWN)
        idle(300)
        touch(card, MotionEvent.ACTION_CANCEL)
        idle(300)
        assertEquals(1f, card.scaleX, 0.001f)
        // No toast after an outside release and a cancel shows that neither counted as a click.
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aCardMadeInCodeDarkensWhenPressed() {
        // Without this layout the card has zero size and colour() has no pixels to draw into.
        val card = CommonScaleContainer(app).apply { layout(0, 0, 100, 40) }
        touch(card, MotionEvent.ACTION_DOWN)
        idle(300)
        assertEquals(245, Color.red(card.colour()))
    }
}
