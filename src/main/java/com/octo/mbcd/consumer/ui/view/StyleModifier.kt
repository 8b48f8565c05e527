/*
 * A highlight layout whose span is a StyleSpan built from the typeface style int, which is read
 * from XML or set later, with each write re-running applyHighlight.
 */
package com.octo.mbcd.consumer.ui.view

import android.content.Context
import android.text.style.StyleSpan
import android.util.AttributeSet
import app.ui.SpanHighlightLayout
import com.octo.mbcd.consumer.R

class StyleModifier @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    SpanHighlightLayout(context, attrs, defStyleAttr) {

    var typeface = 0
    set(value) {
        field = value
        applyHighlight()
    }


    init {
        attrs?.let {
            context.obtainStyledAttributes(attrs, R.styleable.StyleModifier, defStyleAttr, 0).also {
                typeface = it.getInt(0, typeface)
                it.recycle()
            }
        }
    }

    override fun getSpan(): Any {
        // The int is an android.graphics.Typeface style constant; the default 0 is NORMAL.
        return StyleSpan(typeface)
    }

}
