/*
 * Supplies its base highlight layout with a ForegroundColorSpan in the chosen color. Setting color
 * calls the base's applyHighlight, and getSpan builds a new span from the current color on each
 * call, so a color change is picked up on the next highlight pass.
 */
package com.octo.mbcd.consumer.ui.view

import android.content.Context
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import app.attrs.StyleableIds
import app.ui.SpanHighlightLayout

class ColorModifier @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SpanHighlightLayout(context, attrs, defStyleAttr) {


    var color: Int = 0
        set(value) {
            field = value
            this.applyHighlight()
        }

    init {

        if (attrs != null) {
            val styled =
                context.obtainStyledAttributes(attrs, StyleableIds.ColorModifier, defStyleAttr, 0)

            this.color = styled.getColor(0, color)
            styled.recycle()
        }
    }

    override fun getSpan(): Any {

        return ForegroundColorSpan(color)
    }
}
