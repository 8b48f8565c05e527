/*
 * Inflates a rewards card with a points progress bar, a redeem label, and info, history and
 * see-more actions. Writing points or max pushes values into the progress view and its text
 * labels; writing points or the redeem-label flag then recomputes the label's visibility, text and
 * color by comparing points with max. Because writing max does not refresh the label, set max
 * before points. The history and see-more buttons get opposite visibility flags, and each click
 * calls the lambda current at tap time.
 */
package com.octo.mbcd.consumer.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.setTextColorRes
import app.ui.setVisibleIf
import app.ui.setVisibleOrGone
import com.octo.mbcd.consumer.R

class RewardsCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs) {
    var hasHistory: Boolean = false
    set(value) {
        field = value
        updateHistoryVisibility(value)
    }

    var redeemLabel = false
    /**
     * Writing this updates the progress view and the start label, then re-evaluates the redeem
     * label with the stored flag.
     */
    var points = 0
        set(value) {
            field = value
            findViewById<CustomProgress>(R.id.point_progress).let {
                it.setProgressAndMax(value)
                findViewById<TextView>(R.id.rewards_home_progressStart).text =
                    value.toString()
            }
            updateRedeemLabel(redeemLabel)
        }
    var max = 0
        set(value) {
            field = value
            findViewById<CustomProgress>(R.id.point_progress).let {
                it.setMax(value)
                // Example: max 500 with unit "pt" shows "500pt"; initialize sets the unit before
                // it writes max.
                it.maxText = "$value${it.unit}"
            }
        }
    var showRedeemPointLabel = false
        set(value) {
            field = value
            redeemLabel = value
            updateRedeemLabel(value)
        }
    var infoClick: () -> Unit = {}
    var historyClick: () -> Unit = {}
    var seeMoreClick: () -> Unit = {}

    // Setter forms of the properties above, for the callers that call them.
    @JvmName("changeInfoClick")
    fun setInfoClick(listener: () -> Unit) { infoClick = listener }

    @JvmName("changeHistoryClick")
    fun setHistoryClick(listener: () -> Unit) { historyClick = listener }

    @JvmName("changeSeeMoreClick")
    fun setSeeMoreClick(listener: () -> Unit) { seeMoreClick = listener }

    @JvmName("changeMax")
    fun setMax(max: Int) { this.max = max }

    @JvmName("changePoints")
    fun setPoints(points: Int) { this.points = points }


    init {
        initialize(context, attrs)
    }

    private fun initialize(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) {
        LayoutInflater.from(context).inflate(R.layout.rewards_card_layout, this)
        findViewById<ImageView>(R.id.rewards_home_btnInfos).setOnClickListener { infoClick.invoke() }
        findViewById<CustomProgress>(R.id.point_progress).unit = context?.getString(R.string.point_short) ?: "pt"
        findViewById<Button>(R.id.history_btn).setOnClickListener { historyClick.invoke() }

        val typedArray = attrs?.let { context?.obtainStyledAttributes(it, R.styleable.RewardsCardView, defStyle, 0) }
        typedArray?.let {
            // Indices follow R.styleable.RewardsCardView: 2 history, 1 redeem label, 0 max;
            // writing max here runs its setter against the already inflated views.
            val hasHistory = it.getBoolean(2, false)
            redeemLabel = it.getBoolean(1, false)
            max = it.getInt(0, 0)
            updateHistoryVisibility(hasHistory)
            updateRedeemLabel(redeemLabel)
        }
        typedArray?.recycle()

        findViewById<TextView>(R.id.see_more_btn).setOnClickListener { seeMoreClick.invoke() }
    }


    /**
     * The history and see-more buttons always receive opposite visibility flags.
     */
    fun updateHistoryVisibility(hasHistory: Boolean) {
        findViewById<Button>(R.id.history_btn).setVisibleOrGone(hasHistory)
        findViewById<TextView>(R.id.see_more_btn).setVisibleOrGone(!hasHistory)
    }

    fun updateRedeemLabel(redeemPointLabel: Boolean) {
            // Example: points 600 with max 500 shows the max text in orange; points 0 hides the
            // label even when the flag is on.
            findViewById<TextView>(R.id.rewards_home_labelPointsToRedeem)?.setVisibleIf(redeemPointLabel && points > 0)
            findViewById<TextView>(R.id.rewards_home_labelPointsToRedeem)?.setText(if (points > max) R.string.points_to_redeem_max else R.string.points_to_redeem)
            findViewById<TextView>(R.id.rewards_home_labelPointsToRedeem)?.setTextColorRes(if (points > max) R.color.colorOrange else R.color.white)

    }

}
