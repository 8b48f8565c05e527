/*
 * Crops its image to fill the view and clips it to the outline of the shape_photo_bg background
 * through the background outline provider; setting another background changes the clip shape.
 */
package com.octo.mbcd.consumer.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.ViewOutlineProvider
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import com.octo.mbcd.consumer.R

// corner round view
class CornerRoundImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    init {
        this.outlineProvider = ViewOutlineProvider.BACKGROUND
        this.clipToOutline = true
        setBackgroundResource(R.drawable.shape_photo_bg)
        scaleType = ImageView.ScaleType.CENTER_CROP
    }
}
