/*
 * Checks the privacy dialog shown on first launch, its link and its two buttons, whether the
 * choice holds over a relaunch, and the full policy screen.
 */
package com.evlania.apple.activity

import android.content.ComponentName
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import com.evlania.apple.R
import com.evlania.apple.TestHost.app
import com.evlania.apple.TestHost.launchMain
import com.evlania.apple.TestHost.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PrivacyTest {

    /**
     * The agreement dialog is a fragment added under this tag; null means it is not shown.
     */
    private fun MainActivity.agreement() = supportFragmentManager.findFragmentByTag("agree")

    @Test
    fun agreementLinkOpensThePolicyAndOnlyAButtonClosesTheDialog() {
        launchMain()
        val dialog = ShadowDialog.getLatestDialog()
        val content = dialog.findViewById<TextView>(R.id.tv_agree_content)
        assertTrue(content.text.startsWith("欢迎使用悬浮球球"))

        val text = content.text as Spanned
        // single fails unless the text holds exactly one clickable span, and that span must cover
        // the bracketed title.
        val link = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        assertEquals("《用户隐私协议》", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString())
        // Calling the span's onClick directly skips touch handling on the text view.
        link.onClick(content)
        assertEquals(
            ComponentName(app, PrivacyActivity::class.java), shadowOf(app).nextStartedActivity.component)

        // Neither back nor a touch outside may close the dialog, so only its buttons can.
        assertFalse(shadowOf(dialog).isCancelable)
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun agreeingClosesTheDialogForGood() {
        val activity = launchMain()
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree_confirm))

        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertNull(activity.agreement())
        assertFalse(activity.isFinishing)
        // A new MainActivity shows no dialog, so the agreement outlives this activity.
        assertNull(launchMain().agreement())
    }

    @Test
    fun decliningClosesTheApp() {
        val activity = launchMain()
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree_cancel))

        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(activity.isFinishing)
        // The next launch shows the dialog again, so declining leaves no agreement on record.
        assertTrue(launchMain().agreement() != null)
    }

    @Test
    fun privacyRowOpensTheWholePolicy() {
        tap(launchMain().findViewById(R.id.tv_main_privacy))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName(app, PrivacyActivity::class.java), intent.component)

        // Built with the captured intent, so the screen starts the way the tap started it.
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java, intent).setup().get()
        val policy = privacy.findViewById<TextView>(R.id.tv_privacy_content).text.toString()
        // Checks the start, the end and one section break, not the whole text.
        assertTrue(policy.startsWith("一、介绍\n1.1 我们深知个人信息对您的重要性"))
        assertTrue(policy.endsWith("软件建议您浏览张贴在这些第三方网站上的隐私条款。"))
        assertTrue(policy.contains("\n\n四、软件权限说明\n"))
    }
}
