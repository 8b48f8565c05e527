package com.octo.mbcd.consumer.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Text view without the font's extra top and bottom padding, for tightly stacked labels.
 */
class NoPaddingTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * Set in init so it applies whichever of the generated constructors is used.
     */
    init {
        includeFontPadding = false
    }
}
