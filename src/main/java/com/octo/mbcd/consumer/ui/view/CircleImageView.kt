/*
 * Crops its image to fill the view and clips it to the outline that the background outline
 * provider takes from the grey oval drawable; replacing the background changes the clip shape.
 */
package com.octo.mbcd.consumer.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.ViewOutlineProvider
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import com.octo.mbcd.consumer.R

// image view clipped to its oval background
class CircleImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    init {
        this.outlineProvider = ViewOutlineProvider.BACKGROUND
        this.clipToOutline = true
        setBackgroundResource(R.drawable.oval_grey_lite_shape)
        scaleType = ImageView.ScaleType.CENTER_CROP
    }
}
