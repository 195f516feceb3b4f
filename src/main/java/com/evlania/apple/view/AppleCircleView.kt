/*
 * Draws a floating circle that the user can drag, tap, snap to the nearest side edge, fade, or
 * grow into a centered square panel and shrink back again. Dragging and every animator move the
 * view by rewriting the left and top margins of its layout params, so the parent must lay it out
 * with FrameLayout margins. floatState, the origin fields and the gap fields are shared state:
 * expand, collapse and snapToEdge fill them before starting an animator, and the update listeners
 * read them on each frame.
 */
package com.evlania.apple.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import com.evlania.apple.R
import com.evlania.apple.view.icons.WhiteCircleView
import kotlin.math.max
import kotlin.math.roundToInt
import unnamed.MessageLogger
import unnamed.ScreenUtils
import unnamed.ViewUtils

class AppleCircleView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) :
    FrameLayout(context, attributeSet) {

    /**
     * Circle is the small draggable state, in which onTouchEvent handles touches; Expand is the
     * enlarged panel, in which touches go to the superclass.
     */
    enum class FloatState {
        Circle,
        Expand
    }

    /**
     * Counts ACTION_MOVE events since the last ACTION_DOWN; a release after at most five of them
     * counts as a tap.
     */
    private var moveCount = 0
    /**
     * Touch position at ACTION_DOWN in view coordinates, used as the reference for drag offsets.
     */
    private var downX = 0
    private var downY = 0
    /**
     * Margins the current animation starts from; expand, collapse and snapToEdge each set them
     * before starting their animator.
     */
    private var originLeft = 0
    private var originTop = 0
    /**
     * Total margin change that the expand or collapse animator reaches at progress 1.
     */
    private var leftGap = 0
    private var topGap = 0

    private var floatState: FloatState = FloatState.Circle

    fun getFloatState(): FloatState {
        return floatState
    }

    /**
     * Called when a touch ends with ACTION_UP after at most five moves in Circle state.
     */
    var onCircleClick: (() -> Unit)? = null

    /**
     * Edge spacing in pixels: snapping leaves one gap to the screen side, and expand keeps the
     * panel at least two gaps below the status bar and six gaps above the screen bottom.
     */
    private val gap = ViewUtils.dpToPx(8)
    /**
     * When false, onTouchEvent hands every event to the superclass even in Circle state, so the
     * circle can't be dragged or tapped.
     */
    var circleTouchable = true

    private val containerWidth: Float = resources.getDimension(R.dimen.container_width)
    private val circleWidth: Float = resources.getDimension(R.dimen.circle_width)
    /**
     * Size difference between panel and circle, added to width and height as expand progresses and
     * removed as collapse progresses.
     */
    private var sizeDelta: Float = containerWidth.minus(circleWidth)

    /**
     * Animates an offset from 0 to the value chosen in snapToEdge and subtracts it from originLeft
     * on each frame, so the last frame lands on the snapped margin.
     */
    private val snapAnimator = ValueAnimator.ofFloat().apply {
        duration = 230
        interpolator = DecelerateInterpolator(1.1F)
        addUpdateListener {
            val value = it.animatedValue as Float
            val newLeft = -value.roundToInt() + originLeft
            ViewUtils.setLeftMargin(this@AppleCircleView, newLeft)
        }
    }

    private var expandCallback: (() -> Unit)? = null
    private var collapseCallback: (() -> Unit)? = null

    /**
     * Runs progress from 0 to 1: margins move from originLeft/originTop by leftGap/topGap times
     * progress, size grows from circleWidth to containerWidth, and the white circle's alpha is 0.7
     * minus progress, reaching 0 at progress 0.7. Example: originLeft 900 and leftGap -660 give a
     * left margin of 570 at progress 0.5.
     */
    private val expandAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 340
        interpolator = DecelerateInterpolator(1.8f)
        addUpdateListener {
            val progress: Float = it.animatedValue as Float
            containerView.applyScale(progress)
            findViewById<WhiteCircleView>(R.id.wcv_white_circle).alpha = max(0f, 0.7F - progress)
            val newLeft = (originLeft + leftGap * progress).roundToInt()
            val newTop = (originTop + topGap * progress).roundToInt()
            val size = (circleWidth + sizeDelta * progress).roundToInt()
            // Hard cast: the parent must supply FrameLayout.LayoutParams, or this throws
            // ClassCastException.
            val layoutParams: LayoutParams = layoutParams as LayoutParams
            layoutParams.leftMargin = newLeft
            layoutParams.topMargin = newTop
            layoutParams.width = size
            layoutParams.height = size
            this@AppleCircleView.layoutParams = layoutParams
        }
        // The container is made visible as the animation starts, so it scales up together with the
        // view.
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                containerView.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            // Runs only after the full expansion, so the callback sees the final margins and size.
            override fun onAnimationEnd(animation: Animator) {
                expandCallback?.invoke()
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}

        })
    }

    /**
     * Reverses expand: collapse sets originLeft/originTop to the expanded margins and
     * leftGap/topGap to the distance expand travelled, so subtracting gap times progress returns
     * the circle to its pre-expand margins while the size shrinks from containerWidth to
     * circleWidth.
     */
    private val collapseAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 260
        addUpdateListener {
            val progress: Float = it.animatedValue as Float
            // The white circle keeps the alpha that expand left it at (0) until progress passes
            // 0.3, then jumps to about 0.3 and follows progress up to 1.
            if (progress > 0.3) {
                findViewById<WhiteCircleView>(R.id.wcv_white_circle).alpha = progress
            }
            containerView.applyScale(1f - progress)
            val newLeft = (originLeft - leftGap * progress).roundToInt()
            val newTop = (originTop - topGap * progress).roundToInt()
            val size = (containerWidth - sizeDelta * progress).roundToInt()
            val layoutParams: LayoutParams = layoutParams as LayoutParams
            layoutParams.leftMargin = newLeft
            layoutParams.topMargin = newTop
            layoutParams.width = size
            layoutParams.height = size
            this@AppleCircleView.layoutParams = layoutParams
        }
        addListener(object : Animator.AnimatorListener {
            // The container is hidden before the callback runs, so the callback sees the view
            // already back in circle form.
            override fun onAnimationEnd(animation: Animator) {
                containerView.visibility = View.GONE
                collapseCallback?.invoke()
            }

            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}

        })
    }

    /**
     * Lowers the whole view's alpha from fully opaque to 0.22; this animator only ever lowers it.
     */
    private val fadeAnimator = ValueAnimator.ofFloat(1f, 0.22F).apply {
        duration = 450
        addUpdateListener {
            alpha = it.animatedValue as Float
        }
    }

    /**
     * Assigned in init; the animator listeners only touch it when they run, which is after
     * construction.
     */
    private lateinit var containerView: FloatContainerView

    init {
        // Inflates into this view, so the layout's children, including the white circle that the
        // animators find by id, become its direct content.
        LayoutInflater.from(context).inflate(R.layout.view_apple_circle, this)

        containerView = FloatContainerView(context)
        setBackgroundResource(R.drawable.shape_apple_circle)

        // Added after inflation so it lies above the inflated content; it stays GONE until expand
        // starts.
        addView(containerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        containerView.visibility = View.GONE
    }

    /**
     * Does nothing while either resize animation runs or when already expanded. The state switches
     * to Expand before the animation starts, so dragging stops at once.
     */
    public fun expand(callback: (() -> Unit)? = null) {
        if (collapseAnimator.isRunning || expandAnimator.isRunning) {
            return
        }
        if (this.floatState == FloatState.Circle) {
            this.expandCallback = callback
            this.floatState = FloatState.Expand
            originTop = (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
            originLeft = (layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
            // Centers the panel horizontally; the starting expandTop keeps the circle's vertical
            // center, since originTop + circleWidth/2 equals expandTop + containerWidth/2.
            val expandLeft = (ScreenUtils.getScreenWidth() - containerWidth) / 2
            var expandTop = originTop - sizeDelta / 2
            //如果动画结束后，展开后的View顶部超出了最小值，则将它降下来
            if (expandTop < (gap * 2) + ScreenUtils.getStatusBarHeight(context)) {
                expandTop = (gap * 2) + 1f * ScreenUtils.getStatusBarHeight(context)
            }
            //如果动画结束后，展开后的View底部超出了最大值，则将它提上来
            else if(expandTop + containerWidth > ScreenUtils.getScreenHeight() - (gap * 6)){
                expandTop = ScreenUtils.getScreenHeight() - (gap * 6) - containerWidth
            }

            // Example: screen width 1080, container 600 and originLeft 900 give expandLeft 240 and
            // leftGap -660.
            leftGap = (expandLeft - originLeft).roundToInt()
            topGap = (expandTop - originTop).roundToInt()

            this.expandAnimator.start()

        }
    }

    /**
     * Same guard as expand; the current margins become the start, and the gaps are measured back
     * to the stored pre-expand origin.
     */
    fun collapse(callback: (() -> Unit)?) {
        if (collapseAnimator.isRunning || expandAnimator.isRunning) {
            return
        }
        if (this.floatState == FloatState.Expand) {
            this.floatState = FloatState.Circle
            if (!collapseAnimator.isRunning) {
                collapseCallback = callback
                // gaps lead from the expanded position back to where the circle was before expanding
                leftGap = ((layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0) - originLeft
                topGap = ((layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0) - originTop
                originLeft = (layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
                originTop = (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
                MessageLogger.log("leftMarginGap:$leftGap")
                MessageLogger.log("topMarginGap:$topGap")
                collapseAnimator.start()
            }
        }
    }

    /**
     * Picks the nearer side by comparing the left margin with the centered position. Example:
     * screen 1080, circle 150, gap 24: left 300 is below 465, so the offset is 276 and the circle
     * ends at margin 24; left 700 gives an offset of 700 - 906 = -206, ending at 906.
     */
    fun snapToEdge() {
        val left = ViewUtils.getLeftMargin(this)
        val leftMargin: Number = if (left.toFloat() < (ScreenUtils.getScreenWidth() - circleWidth) / 2) {
            left - gap
        } else {
            val rightMargin = ScreenUtils.getScreenWidth() - gap - circleWidth
            left - rightMargin
        }

        // Start point for snapAnimator, which subtracts the animated offset from it on each frame.
        originLeft = ViewUtils.getLeftMargin(this)
        snapAnimator.setFloatValues(0f, leftMargin.toFloat())
        snapAnimator.start()
    }

    fun fadeOut() {
        fadeAnimator.start()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (circleTouchable && (this.floatState == FloatState.Circle)) {
            val touchX = event.x.toInt()
            val touchY = event.y.toInt()
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = touchX
                    downY = touchY
                    moveCount = 0
                }
                MotionEvent.ACTION_MOVE -> {
                    // Offsets are taken against the down point in view coordinates and added to
                    // the view's current left and top.
                    val gapX = (touchX - downX)
                    val gapY = touchY - downY
                    moveCount++
                    val layoutParams: LayoutParams = this.layoutParams as LayoutParams
                    layoutParams.leftMargin = left + gapX
                    layoutParams.topMargin = top + gapY
                    this.layoutParams = layoutParams
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    // Only a release with few moves counts as a click; a cancelled gesture snaps.
                    if (moveCount <= 5 && event.action == MotionEvent.ACTION_UP) {
                        onCircleClick?.invoke()
                    } else {
                        snapToEdge()
                    }
                }
            }
            return true
        }
        return super.onTouchEvent(event)
    }


}
