/*
 * Animates this image in an endless pulse. startPulse builds one ObjectAnimator that, over 1200
 * ms, scales both axes from 0.6 to 1.2 while alpha falls from 1 to 0, then restarts from the
 * small, opaque state. Detaching from the window cancels the animator and drops it.
 */
package com.octo.mbcd.consumer.ui.view

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * Image that pulses: it grows and fades out over and over once startPulse is called.
 */
class PulsatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private var animator: ObjectAnimator? = null

    fun startPulse() {
        // A call while the pulse is running returns early, so two animators never fight over the
        // same properties; once onDetachedFromWindow has cleared the field, the next call builds a
        // fresh one.
        if (animator?.isRunning == true) return
        animator = ObjectAnimator.ofPropertyValuesHolder(
            this,
            PropertyValuesHolder.ofFloat(SCALE_X, 0.6f, 1.2f),
            PropertyValuesHolder.ofFloat(SCALE_Y, 0.6f, 1.2f),
            PropertyValuesHolder.ofFloat(ALPHA, 1f, 0f)
        ).apply {
            duration = 1200L
            repeatCount = ValueAnimator.INFINITE
            start()
        }
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }
}
