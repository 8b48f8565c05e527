/*
 * Inflates a toolbar with back, close and title views, and styles it from XML attributes or from
 * later property writes. Setting barColor picks the icon drawables, title color and container
 * background for a dark or light look, while the modal flag overrides that choice with one fixed
 * light style on a sheet background. During construction, modal is read before barColor is
 * applied, so a modal bar styles correctly from XML; changing modal later has no effect until
 * barColor is set again. Close and back clicks call whichever lambda is current when tapped.
 */
package com.octo.mbcd.consumer.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.setTextColorRes
import app.ui.setVisibleIf
import com.octo.mbcd.consumer.R

class ModalToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs) {

    var modal = false
    /**
     * A null value leaves the views as they are but is still stored. Example: DARK with modal
     * false gives the icon drawables without the _dark suffix, a white title and the splash-color
     * background; LITE gives the _dark icons on white.
     */
    var barColor: BarColor?  = null
    set(value) {
        value?.let {
            // A modal bar always uses the light style on a rounded sheet background
            if (modal){
               findViewById<ImageView>(R.id.toolbar_icon_back).setImageResource(R.drawable.outline_arrow_back_ios_24_dark)
                findViewById<ImageView>(R.id.close_btn).setImageResource(R.drawable.baseline_clear_24_dark)
                findViewById<TextView>(R.id.title_tv).setTextColorRes(R.color.color_splash_bg)
                findViewById<ConstraintLayout>(R.id.toolbar_container).setBackgroundResource(R.drawable.bottom_sheet_corner_radius)
            }else{
                when (it) {
                    BarColor.DARK -> {
                        findViewById<ImageView>(R.id.toolbar_icon_back).setImageResource(R.drawable.outline_arrow_back_ios_24)
                        findViewById<ImageView>(R.id.close_btn).setImageResource(R.drawable.baseline_clear_24)
                        findViewById<TextView>(R.id.title_tv).setTextColorRes(R.color.white)
                        findViewById<ConstraintLayout>(R.id.toolbar_container).setBackgroundResource(R.color.color_splash_bg)
                    }
                    BarColor.LITE -> {
                        findViewById<ImageView>(R.id.toolbar_icon_back).setImageResource(R.drawable.outline_arrow_back_ios_24_dark)
                        findViewById<ImageView>(R.id.close_btn).setImageResource(R.drawable.baseline_clear_24_dark)
                        findViewById<TextView>(R.id.title_tv).setTextColorRes(R.color.color_splash_bg)
                        findViewById<ConstraintLayout>(R.id.toolbar_container).setBackgroundResource(R.color.white)
                    }
                }
            }

        }
        field = value
    }
    /**
     * Writing this shows or hides the close button; the XML attribute in initialize sets the view
     * directly, so this field stays false after inflation unless assigned.
     */
    var hasCloseBtn: Boolean = false
        set(value) {
            field = value
            findViewById<ImageView>(R.id.close_btn)?.setVisibleIf(value)
        }
    var onCloseClick: () -> Unit = {}
    var onBackClick: () -> Unit = {}

    // Setter forms of the properties above, for the callers that call them.
    @JvmName("changeOnCloseClick")
    fun setOnCloseClick(listener: () -> Unit) { onCloseClick = listener }

    /**
     * The JvmName renames avoid a JVM clash with the setters Kotlin generates for the matching
     * properties.
     */
    @JvmName("changeOnBackClick")
    fun setOnBackClick(listener: () -> Unit) { onBackClick = listener }

    @JvmName("changeBarColor")
    fun setBarColor(barColor: BarColor?) { this.barColor = barColor }

    @JvmName("changeHasCloseBtn")
    fun setHasCloseBtn(hasCloseBtn: Boolean) { this.hasCloseBtn = hasCloseBtn }



    init {
        initialize(context, attrs)
    }

    private fun initialize(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) {
        LayoutInflater.from(context).inflate(R.layout.modal_toolbar, this)
        val typedArray = attrs?.let { context?.obtainStyledAttributes(it, R.styleable.ModalToolbar, defStyle, 0) }
        if (typedArray != null) {
            // Indices follow R.styleable.ModalToolbar: 4 title, 2 close, 1 back (defaulting to
            // shown), 3 modal, 0 bar color.
            val title = typedArray.getString(4)
            val hasCloseBtn = typedArray.getBoolean(2, false)
            val hasBackBtn = typedArray.getBoolean(1, true)
            modal = typedArray.getBoolean(3, false)
            // The stored int indexes the enum in declaration order, so 0 is LITE and 1 is DARK.
            val barColor = BarColor.values()[typedArray.getInt(0, 0)]

            findViewById<ImageView>(R.id.close_btn).setVisibleIf(hasCloseBtn)
            if(hasBackBtn) {
                findViewById<ImageView>(R.id.toolbar_icon_back).visibility = View.VISIBLE
            }else{
                // INVISIBLE rather than GONE keeps the back button's space in the layout.
                findViewById<ImageView>(R.id.toolbar_icon_back).visibility = View.INVISIBLE
            }

            if (title != null) {
                findViewById<TextView>(R.id.title_tv).text = title
            }
            this.barColor = barColor
            typedArray.recycle()
        }


        findViewById<ImageView>(R.id.close_btn).setOnClickListener {
            onCloseClick()
        }

        findViewById<ImageView>(R.id.toolbar_icon_back).setOnClickListener {
            onBackClick()
        }

    }

    enum class BarColor  {
        LITE, DARK
    }
}
