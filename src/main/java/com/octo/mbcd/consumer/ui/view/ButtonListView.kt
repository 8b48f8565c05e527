/*
 * Shows a status row whose title, icons and problem text are inflated from a layout, set from XML
 * attributes and then kept in step by refreshStatus. The problem text drives the row. An empty
 * problem switches it to the check and OK icons with the normal-system title. Any other text gives
 * the alert icon, the stored custom icon and the vehicle-health title. setIcon remembers the icon
 * so refreshStatus can restore it, and the rest of the state lives in the child views, read back
 * through findViewById.
 */
package com.octo.mbcd.consumer.ui.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import app.attrs.ResourceIds
import app.attrs.StyleableIds
import com.octo.mbcd.consumer.R
import res.DrawableResources

class ButtonListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet
) : ConstraintLayout(context, attrs) {

    var titleText: String? = ""
        get() = findViewById<TextView>(ResourceIds.title_tv).text.toString()
        set(value) {
            field = value
            findViewById<TextView>(ResourceIds.title_tv).text = field
        }

    /**
     * Assigning runs refreshStatus after the text is written, which matters because refreshStatus
     * reads the problem back from problem_tv; null reads back as empty.
     */
    var problem: String? = ""
        get() = findViewById<TextView>(ResourceIds.problem_tv).text.toString()
        set(value) {
            field = value
            findViewById<TextView>(ResourceIds.problem_tv).text = value
            refreshStatus()
        }

    private var iconResId = 0
    private var iconDrawable: Drawable? = null
    private var enabled = true

    var textColor = Int
        set(value) {
        }

    init {
        bindAttributes(context, attrs)
    }

    private fun bindAttributes(context: Context?, attrs: AttributeSet? = null, defStyle: Int = 0) {
        LayoutInflater.from(context).inflate(R.layout.button_list_view, this)
        val styled =
            (if (attrs == null || context == null) null
            else context.obtainStyledAttributes(attrs, StyleableIds.ButtonListView, defStyle, 0))
                ?: return
        // Read by position in the StyleableIds.ButtonListView array.
        val title = styled.getString(3)
        val icon = styled.getDrawable(1)
        val problem = styled.getString(2)
        val enabled = styled.getBoolean(0, true)

        // The title set here is replaced by refreshStatus below, which always writes one of two
        // fixed titles.
        title?.let {
            findViewById<TextView>(ResourceIds.title_tv).text = it
        }

        icon?.let {
            setIcon(it)
        }

        // A missing attribute leaves problem_tv empty, so refreshStatus starts the row in the
        // normal state.
        findViewById<TextView>(ResourceIds.problem_tv).text = problem
        setEnabledAlpha(enabled)
        refreshStatus()

        styled.recycle()
    }


    /**
     * Changes only the alpha; button_cl stays enabled and its click listener still fires.
     */
    fun setEnabledAlpha(enabled: Boolean) {
        if (enabled) {
            findViewById<ConstraintLayout>(ResourceIds.button_cl).alpha = 1f
        } else {
            findViewById<ConstraintLayout>(ResourceIds.button_cl).alpha = 0.36f
        }
    }

    /**
     * Also overwrites titleText each time, so any title set earlier is lost once this runs.
     */
    fun refreshStatus() {
        val problem = this.problem

        // Empty problem shows the check and OK icons; otherwise the alert icon and the icon set by
        // setIcon.
        if (problem.isNullOrEmpty()) {
            findViewById<ImageView>(ResourceIds.error_icon_iv).setImageResource(R.drawable.ic_check)
            findViewById<ImageView>(ResourceIds.icon_iv).setImageResource(R.drawable.ic_row_event_ok)
            titleText = this.context.getString(R.string.system_normal)
        } else {
            titleText = this.context.getString(R.string.vehicle_health)
            findViewById<ImageView>(ResourceIds.error_icon_iv).setImageResource(R.drawable.ic_alert)
            // A Drawable given to setIcon takes precedence over the resource id.
            val drawable = iconDrawable
            if (drawable != null) {
                findViewById<ImageView>(ResourceIds.icon_iv).setImageDrawable(drawable)
            } else {
                findViewById<ImageView>(ResourceIds.icon_iv).setImageResource(iconResId)
            }
        }
    }

    /**
     * Clears any stored Drawable so refreshStatus falls back to this id; when DrawableResources
     * yields null the icon is hidden. The image shown here lasts until refreshStatus next runs,
     * which replaces it in the normal state.
     */
    fun setIcon(@DrawableRes icon: Int) {
        iconResId = icon
        iconDrawable = null
        DrawableResources.getDrawable(
            findViewById<ImageView>(ResourceIds.icon_iv).context,
            icon
        )?.let { drawable ->
            findViewById<ImageView>(ResourceIds.icon_iv).visibility = View.VISIBLE
            findViewById<ImageView>(ResourceIds.icon_iv).setImageDrawable(drawable)
        } ?: run {
            findViewById<ImageView>(ResourceIds.icon_iv).visibility = View.GONE
        }
    }

    /**
     * Leaves iconResId as it was; refreshStatus uses this Drawable from now on.
     */
    fun setIcon(resource: Drawable) {
        iconDrawable = resource
        findViewById<ImageView>(ResourceIds.icon_iv).visibility = View.VISIBLE
        findViewById<ImageView>(ResourceIds.icon_iv).setImageDrawable(resource)
    }

    fun getErrorIcon() = findViewById<ImageView>(ResourceIds.error_icon_iv)

    fun getIcon() = findViewById<ImageView>(ResourceIds.icon_iv)

    fun setEnable(enable: Boolean) {
        this.enabled = enable
    }

    /**
     * Forwards to the inner button box, so the outer view itself never gets the listener.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        findViewById<ConstraintLayout>(ResourceIds.button_cl).setOnClickListener(l)
    }
}
