/*
 * Builds a consent dialog from the dialog_agree layout that does not close on an outside tap. It
 * shows a welcome text whose bracketed agreement title is a tappable link. Tapping the link calls
 * privacyCallback and leaves the dialog open. The cancel and confirm buttons close the dialog
 * first and then call cancelCallback or confirmCallback. The caller sets these callbacks as plain
 * nullable properties, and any left null is skipped.
 */
package unnamed

import android.app.Dialog
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evlania.apple.R

class AgreementDialogFragment : ViewCacheDialog() {
    var cancelCallback: (() -> Unit)? = null
    var confirmCallback: (() -> Unit)? = null
    var privacyCallback: (() -> Unit)? = null
    lateinit var contentView: View

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_agree, null)


        val sb = SpannableStringBuilder().apply {
            append(SpannableString("欢迎使用悬浮球球，悬浮球球非常重视您的隐私和个人信息保护。在您使用前，请认真阅读《用户隐私协议》，您同意并接受全部条款后方可开始使用悬浮球球。"))
            // The span runs from offset 40 up to, but not including, 48, which covers 《用户隐私协议》
            // with its brackets. Editing the text before it means both offsets must move.
            setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    privacyCallback?.invoke()
                }
            }, 40, 48, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        contentView.findViewById<TextView>(R.id.tv_agree_content).text = sb
        // Without LinkMovementMethod, the TextView would not pass taps on to the ClickableSpan.
        contentView.findViewById<TextView>(R.id.tv_agree_content).movementMethod = LinkMovementMethod.getInstance()


        contentView.findViewById<TextView>(R.id.tv_agree_cancel).setSafeClickListener {
            dismiss()
            cancelCallback?.invoke()
        }
        contentView.findViewById<TextView>(R.id.tv_agree_confirm).setSafeClickListener {
            dismiss()
            confirmCallback?.invoke()
        }


        return AlertDialog.Builder(
            activity!!
        ).setView(contentView)
            .create().also {
                it.setCanceledOnTouchOutside(false)
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

}
