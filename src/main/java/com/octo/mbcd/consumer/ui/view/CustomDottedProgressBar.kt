/*
 * Draws a ring of dots around the view's centre and spins a highlighted dot around it. An endless
 * InvalidatingAnimation redraws the view on every frame and moves position one step on each 75 ms
 * repeat. onDraw centres the canvas and drawDots paints the highlighted dot opaque and the others
 * fainter. Visibility changes go through setVisibilityState, which either restarts the animation
 * through showDots or cancels it, clears the last canvas and sets show to false so drawDots paints
 * nothing.
 */
package com.octo.mbcd.consumer.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.Transformation
import com.octo.mbcd.consumer.R
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

class CustomDottedProgressBar : View {
    private val dotRadius = 12f
    private val radius = 100
    private val dotCount = 12
    private val dotPaint = Paint()
    /**
     * Index of the highlighted dot; the repeat listener lets it reach dotCount before wrapping it
     * to 0.
     */
    private var position = 0
    var bounceAnimation: Animation = InvalidatingAnimation()
    var show = true
    var canvas: Canvas? = null

    constructor(context: Context, attributeSet: AttributeSet) : super(
        context,
        attributeSet
    )

    init {
        // Runs during construction after bounceAnimation is initialised, so a view whose
        // attributes leave it visible starts spinning at once.
        setVisibilityState(visibility)
    }

    private fun drawDots(canvas: Canvas, paint: Paint) {
        this.canvas = canvas
        if (!show) return

        // 360 / 12 gives 30 degrees between dots; dot i sits at i * 30 degrees, turned into
        // radians, 100 pixels from the translated origin.
        val angleFrac = 360 / dotCount
        var alphaDecrement: Int
        for (i in 0 until dotCount) {
            if (i == position) {
                val x = (radius * cos(i * angleFrac * (PI / 180))).toFloat()
                val y = (radius * sin(i * angleFrac * (PI / 180))).toFloat()
                paint.alpha = 255
                canvas.drawCircle(x, y, dotRadius, paint)
                continue
            }
            // The other dots get fainter the further they are from the current one
            alphaDecrement = position - i
            // Example at position 3: dot 1 gets 3 - 1 = 2 and alpha ceil(255 / 2) = 128. At
            // position 0 the difference is replaced by dotCount + i, so dot 1 gets ceil(255 / 13)
            // = 20.
            if (position <= 0)
                alphaDecrement = ceil((dotCount - ceil(alphaDecrement.toDouble()).toInt()).toDouble()).toInt()
            paint.alpha = ceil(255 / alphaDecrement.toDouble()).toInt()
            canvas.drawCircle((radius * cos(i * angleFrac * (PI / 180))).toFloat(),
                (radius * sin(i * angleFrac * (PI / 180))).toFloat(),
                dotRadius, paint)
        }
    }

    private fun setVisibilityState(visibility: Int) {
        if (visibility == View.INVISIBLE || visibility == View.GONE)
            stopBounce()
        else
            showDots()
    }

    private inner class InvalidatingAnimation : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            super.applyTransformation(interpolatedTime, t)
            invalidate()
        }
    }

    /**
     * Each call builds a new animation that replaces the previous one. A repeatCount of -1 repeats
     * without end.
     */
    private fun startBounce() {
        bounceAnimation = InvalidatingAnimation()
        bounceAnimation.duration = 75
        bounceAnimation.repeatCount = -1
        bounceAnimation.interpolator = LinearInterpolator()
        bounceAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {
                position++
                if (position > dotCount) position = 0
            }

            override fun onAnimationEnd(animation: Animation) {

            }

            override fun onAnimationStart(animation: Animation) {

            }
        })
        startAnimation(bounceAnimation)
    }

    /**
     * Cancelling stops the per-frame invalidate calls, and the CLEAR paint wipes the canvas stored
     * by drawDots.
     */
    private fun stopBounce() {
        bounceAnimation.cancel()
        bounceAnimation.reset()
        val p = Paint()
        p.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        canvas?.drawPaint(p)

        p.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
        show = false
    }

    fun showDots() {
        show = true
        startBounce()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startBounce()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.translate((width / 2).toFloat(), (height / 2).toFloat())
        dotPaint.color = context.getColor(R.color.colorGreenPrimary)
        drawDots(canvas, dotPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // 200 plus three dot radii rounds to a 236-pixel square, whatever the measure specs say;
        // dots reach 112 from the centre, which leaves 6 spare on each side.
        val s =  (200f + (dotRadius * 3)).roundToInt()
        setMeasuredDimension(s, s)
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        setVisibilityState(visibility)
    }
}
