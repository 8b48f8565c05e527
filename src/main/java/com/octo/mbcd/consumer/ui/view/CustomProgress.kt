/*
 * Shows a horizontal progress bar inflated from custom_progress, with score, label and max texts
 * and optional ticks, indicator arrow and alert. Callers pass values ten times the bar's own
 * units: setMax and setProgressAndMax divide by ten before touching the bar. updateProgress
 * animates the bar, fills the texts and moves the indicator from the derived percentage.
 * updateColors then picks drawables by theme and by whether progress has reached the maximum, and
 * it also runs whenever color is assigned. Styled attributes read once in init decide which parts
 * are shown.
 */
package com.octo.mbcd.consumer.ui.view

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import app.attrs.ResourceIds
import app.attrs.StyleableIds
import app.ui.setIndicatorBias
import app.ui.setTextColorRes
import app.ui.setVisible
import com.octo.mbcd.consumer.R

class CustomProgress : ConstraintLayout {
    enum class ProgressTheme {
        LITE, DARK
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }

    var indicator = false
    var dotted = false
    var showText = true
    var showPercentage = false
    var showInfoBtn = false
    var progress = 0

    /**
     * Leaving out max keeps the current bar max, because the default multiplies it back by ten.
     * Example: (350, 1000) sets bar max 100, then updateProgress animates the bar to 35.
     */
    fun setProgressAndMax(progress2: Int, max: Int = progressBar.max * 10) {
        val max2 = max / 10
        progressBar.max = max2
        updateProgress(progress2)
    }

    /**
     * Animates the bar's progress property from its current value to the target over one second,
     * slowing towards the end.
     */
    fun ProgressBar.animateProgress(progress: Int) {
        val animation = ObjectAnimator.ofInt(this, "progress", progress)
        animation.duration = 1000
        animation.interpolator = DecelerateInterpolator()
        animation.start()
    }

    fun setMax(max: Int) {
        // The bar itself counts in steps of ten units
        progressBar.max = max / 10
        // Integer division drops the last digit, so max 1005 gives bar max 100 and a label of 1000
        // plus unit; a non-empty maxText replaces that label.
        if (maxText.isNullOrEmpty())
            findViewById<TextView>(ResourceIds.maxTv).text =
                "${progressBar.max * 10}$unit"
        else
            findViewById<TextView>(ResourceIds.maxTv).text = maxText

        if (dotted) {
            // Ticks mark fifths of the raw max: max 1000 gives 200, 400, 600 and 800, each
            // followed by unit.
            val multiplier = max / 5
            findViewById<TextView>(ResourceIds.tick1Tv).text = "${1 * multiplier}$unit"
            findViewById<TextView>(ResourceIds.tick2Tv).text = "${2 * multiplier}$unit"
            findViewById<TextView>(ResourceIds.tick3Tv).text = "${3 * multiplier}$unit"
            findViewById<TextView>(ResourceIds.tick4Tv).text = "${4 * multiplier}$unit"
        }
    }

    /**
     * Looked up again on every access rather than cached.
     */
    val progressBar get() = findViewById<ProgressBar>(ResourceIds.progressPb)

    /**
     * The getter returns the stored field, not the TextView's current text; labelText and
     * scoreText do the same.
     */
    var maxText: String? = ""
        set(value) {
            field = value
            findViewById<TextView>(ResourceIds.maxTv)?.text = value
        }

    /**
     * The getter reads alertTv's current text instead of the stored field, so the emptiness check
     * in updateColors sees whatever is on screen.
     */
    var alertText: String? = ""
        get() = findViewById<TextView>(ResourceIds.alertTv)?.text.toString()
        set(value) {
            field = value
            findViewById<TextView>(ResourceIds.alertTv)?.text = value
        }

    var unit = ""

    /**
     * Assigning a theme reapplies drawables and colours at once through updateColors.
     */
    var color = ProgressTheme.LITE
        set(value) {
            field = value
            updateColors()
        }

    /**
     * Setting a label also makes labelTv visible.
     */
    var labelText: String? = ""
        set(value) {
            field = value
            findViewById<TextView>(ResourceIds.labelTv)?.visibility = View.VISIBLE
            findViewById<TextView>(ResourceIds.labelTv)?.text = field
        }

    var scoreText: String? = ""
        set(value) {
            field = value
            findViewById<TextView>(ResourceIds.scoreTv)?.text = field
        }

    /**
     * A non-null value is written to scoreTv as a percentage and stops updateProgress from
     * replacing the score text.
     */
    var staticPercentage: Int? = null
        @SuppressLint("SetTextI18n")
        set(value) {
            field = value
            findViewById<TextView>(ResourceIds.scoreTv)?.text = "$value%"
        }

    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        // Inflating into this view lets the findViewById lookups below resolve the layout's
        // children.
        LayoutInflater.from(context).inflate(R.layout.custom_progress, this)

        if (attrs != null) {
            val a = context.obtainStyledAttributes(
                attrs, StyleableIds.customProgress, defStyle, 0
            )

            // Attribute 0 is the theme ordinal; any value other than 0 or 1 throws. It sets the
            // color property, so later progress updates keep the theme's drawable.
            val theme = ProgressTheme.values()[a.getInt(0, 0)]
            color = theme

            // Remaining attribute indices: 1 dotted, 2 indicator, 3 info button, 4 percentage, 5
            // text.
            showText = a.getBoolean(5, true)
            showPercentage = a.getBoolean(4, false)
            showInfoBtn = a.getBoolean(3, false)
            dotted = a.getBoolean(1, false)
            indicator = a.getBoolean(2, false)

            findViewById<Group>(ResourceIds.dottedGrp).setVisible(dotted)
            findViewById<ImageView>(ResourceIds.indicatorIv).setVisible(indicator)
            // The indicator starts at the left edge, bias 0.
            findViewById<ImageView>(ResourceIds.indicatorIv).setIndicatorBias(
                findViewById<ConstraintLayout>(ResourceIds.rootCl),
                0f
            )

            if (theme == ProgressTheme.LITE) {
                progressBar.progressDrawable = AppCompatResources.getDrawable(context, R.drawable.progress_drawable_green)
                findViewById<TextView>(ResourceIds.labelTv).setTextColor(context.getColor(R.color.white))
            } else {
                progressBar.progressDrawable = AppCompatResources.getDrawable(context, R.drawable.progress_drawable)
                findViewById<TextView>(ResourceIds.labelTv).setTextColor(context.getColor(R.color.color_splash_bg_80))
            }

            // With the info button the score becomes INVISIBLE and keeps its space. Otherwise it
            // is shown in the edit-text colour in text mode or in green in percentage mode. These
            // writes come after the color assignment, so they override the score visibility set by
            // updateColors.
            if (showInfoBtn)
                findViewById<TextView>(ResourceIds.scoreTv).visibility = View.INVISIBLE
            else if (showPercentage || showText) {
                findViewById<TextView>(ResourceIds.scoreTv).visibility = View.VISIBLE

                findViewById<TextView>(ResourceIds.scoreTv).setTextColorRes(
                    if (showText)
                        R.color.color_edittext
                    else
                        R.color.colorGreenPrimary
                )
            }
            // Reapplies the bar's current max so the max label and ticks match the layout's value.
            setMax(progressBar.max * 10)

            a.recycle()
        }
    }

    private fun updateProgress(progress: Int) {
        // Kept in caller units so updateColors can compare it with max * 10.
        this.progress = progress

        progressBar.animateProgress(progress / 10)

        // Example: progress 350 with bar max 100 gives 35.0 / 100 * 100 = 35 percent and 1000 -
        // 350 = 650 left.
        val percentage = ((progress.toDouble() / 10) / progressBar.max * 100).toInt()
        val leftMiles = progressBar.max * 10 - progress

        // The else below belongs to if (showText). Text mode shows scoreText, or the miles_left
        // string with leftMiles and unit; other modes show the percentage.
        if (this.staticPercentage == null)
            if (showText) {
                if (scoreText.isNullOrEmpty())
                    findViewById<TextView>(ResourceIds.scoreTv).text =
                        resources.getString(R.string.miles_left, "$leftMiles$unit")
                else
                    findViewById<TextView>(ResourceIds.scoreTv).text = scoreText
            } else
                findViewById<TextView>(ResourceIds.scoreTv).text = "$percentage%"

        // The bias follows the percentage capped at 100, so 35 percent places the arrow at 0.35
        // and 120 percent at 1. Label and max texts are refreshed only when no indicator is shown.
        if (indicator)
            findViewById<ImageView>(ResourceIds.indicatorIv).setIndicatorBias(
                findViewById<ConstraintLayout>(ResourceIds.rootCl),
                percentage.toFloat().coerceAtMost(100f) / 100
            )
        else {
            if (showText)
                findViewById<TextView>(ResourceIds.labelTv).text = labelText
            else if (showPercentage) {
                // Percentage mode makes the label read the amount left, unit, the to_until string
                // and labelText.
                findViewById<TextView>(ResourceIds.labelTv).text =
                    "$leftMiles $unit ${context.getString(R.string.to_until)} $labelText"
            }

            if (maxText.isNullOrEmpty())
                // Unlike setMax, this label puts a space between number and unit.
                findViewById<TextView>(ResourceIds.maxTv).text =
                    "${progressBar.max * 10} $unit"
            else
                findViewById<TextView>(ResourceIds.maxTv).text = maxText
        }

        updateColors()
    }

    private fun updateColors() {
        // LITE switches to the overflow drawable and orange arrow only when progress is strictly
        // above the maximum, while DARK turns red at the maximum itself. Exceptions in either
        // branch are printed and swallowed.
        if (color == ProgressTheme.LITE) {
            try {
                if (progress > progressBar.max * 10) {
                    progressBar.progressDrawable =
                        AppCompatResources.getDrawable(context, R.drawable.progress_drawable_green_overflow)
                    findViewById<ImageView>(ResourceIds.indicatorIv).setImageResource(
                        R.drawable.ic_baseline_arrow_drop_down_24_orange
                    )
                } else {
                    progressBar.progressDrawable =
                        AppCompatResources.getDrawable(context, R.drawable.progress_drawable_green)
                    findViewById<ImageView>(ResourceIds.indicatorIv).setImageResource(
                        R.drawable.ic_baseline_arrow_drop_down_24
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            try {
                if (progress >= progressBar.max * 10) {
                    progressBar.progressDrawable =
                        AppCompatResources.getDrawable(context, R.drawable.progress_drawable_red)

                    // At or past the maximum the alert takes the score's place; if alertTv shows
                    // nothing, it copies the score's current text.
                    if (alertText.isNullOrEmpty())
                        findViewById<TextView>(ResourceIds.alertTv).text =
                            findViewById<TextView>(ResourceIds.scoreTv).text.toString()

                    findViewById<TextView>(ResourceIds.alertTv).visibility = View.VISIBLE
                    findViewById<TextView>(ResourceIds.scoreTv).visibility = View.INVISIBLE
                } else {
                    progressBar.progressDrawable =
                        AppCompatResources.getDrawable(context, R.drawable.progress_drawable)
                    findViewById<TextView>(ResourceIds.alertTv).visibility = View.GONE
                    findViewById<TextView>(ResourceIds.scoreTv).visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            findViewById<TextView>(ResourceIds.labelTv).setTextColor(context.getColor(R.color.color_splash_bg_80))
        }
    }
}
