/*
 * Builds a settings-style row by inflating a layout into itself and driving its child views from
 * XML attributes at construction and from properties afterwards. The properties read and write the
 * inflated children through findViewById, so the views hold the state rather than the backing
 * fields. Title, hint, description, version text, icon, switch and enabled state each control
 * their own child view. The arrow is shared: the version text, hint, switch and nav flags all set
 * it, and whichever step runs last wins. Clicks go to the inner box, which can pass taps on to the
 * switch.
 */
package com.octo.mbcd.consumer.ui.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.attrs.ResourceIds
import app.attrs.StyleableIds
import com.octo.mbcd.consumer.R

class AccountView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet
) : ConstraintLayout(context, attrs) {

    /**
     * Reads back whatever version_tv shows; the setter keeps the value in textVersionField and
     * lets setupTextVersion choose between the version text and the arrow.
     */
    var textVersion: String
        get() = findViewById<TextView>(ResourceIds.version_tv).text.toString()
        set(value) {
            textVersionField = value
            setupTextVersion(value)
        }

    /**
     * Visible only for non-blank text; setting null leaves the TextView empty, so the getter then
     * returns "" rather than null.
     */
    var hintText: String? = ""
        get() = findViewById<TextView>(ResourceIds.hint_tv).text.toString()
        set(value) {
            field = value
            findViewById<TextView>(ResourceIds.hint_tv).text = value
            findViewById<TextView>(ResourceIds.hint_tv).visibility =
                if (value == null || value.isBlank()) View.GONE else View.VISIBLE
        }

    var descriptionText: String? = ""
        get() = findViewById<TextView>(ResourceIds.description_tv).text.toString()
        set(value) {
            field = value
            findViewById<TextView>(ResourceIds.description_tv).text = value
            findViewById<TextView>(ResourceIds.description_tv).visibility =
                if (value == null || value.isBlank()) View.GONE else View.VISIBLE
        }

    /**
     * A blank value leaves title_tv unchanged and hides hint_tv instead (see setupTitleText), so
     * the getter still returns the old title.
     */
    var titleText: String? = ""
     get() = findViewById<TextView>(ResourceIds.title_tv).text.toString()
        set(value) {
            field = value
            setupTitleText(value)

        }

    private var textVersionField: String = ""
    private var enabled: Boolean = true

    /**
     * The getter ignores the backing field and reports whether account_cl has a foreground, so
     * clearing it elsewhere (as bindAttributes does) also makes this read false.
     */
    var showSelector: Boolean = true
        get() = findViewById<ConstraintLayout>(ResourceIds.account_cl).foreground != null
        set(value) {
            field = value
            if (value) {
                applySelectableForeground()
            } else {
                findViewById<ConstraintLayout>(ResourceIds.account_cl).foreground = null
            }
        }

    init {
        bindAttributes(context, attrs)
    }

    /**
     * Resolves the theme's borderless selectable-background attribute to a resource id, with
     * resolveRefs true following references, and installs that drawable as the inner box's
     * foreground.
     */
    private fun applySelectableForeground() {
        val tv = TypedValue()
        context.theme.resolveAttribute(
            android.R.attr.selectableItemBackgroundBorderless,
            tv,
            true
        )
        findViewById<ConstraintLayout>(ResourceIds.account_cl).foreground = ContextCompat.getDrawable(context, tv.resourceId)
    }

    private fun bindAttributes(context: Context?, attrs: AttributeSet? = null, defStyle: Int = 0) {
        // Inflation comes before any attribute check so the child views exist even when the early
        // return below is taken; every findViewById in this class depends on it.
        LayoutInflater.from(context).inflate(R.layout.account_view_wrap, this)
        val styled =
            (if (attrs == null || context == null) null
            else context.obtainStyledAttributes(attrs, StyleableIds.AccountView, defStyle, 0))
                ?: return

        // Values are read by position in the StyleableIds.AccountView array, so these indices must
        // follow its order.
        val title = styled.getString(2)
        val hint = styled.getString(3)
        val description = styled.getString(0)
        val version = styled.getString(6)
        val icon = styled.getDrawable(4)
        val versionTextId = styled.getString(7)
        val enabled = styled.getBoolean(1, true)
        val isNav = styled.getBoolean(8, false)
        val showRowHighlight = styled.getBoolean(5, true)

        if (title == null || title.isBlank()) {
            findViewById<TextView>(ResourceIds.header_tv).visibility = View.GONE
        } else {
            findViewById<TextView>(ResourceIds.header_tv).visibility = View.VISIBLE

            findViewById<TextView>(ResourceIds.header_tv).text = title
        }

        if (description == null || description.isBlank()) {
            findViewById<TextView>(ResourceIds.description_tv).visibility = View.GONE
        } else {
            findViewById<TextView>(ResourceIds.description_tv).apply {
                text = description
                visibility = View.VISIBLE
            }
        }

        // Without a hint, the version attribute becomes the title text and the version-text
        // attribute decides between version_tv and the arrow; with a hint, the hint text is set
        // and the arrow hidden while version_tv keeps its layout state.
        if (hint == null || hint.isBlank()) {
            findViewById<TextView>(ResourceIds.hint_tv).visibility = View.GONE
            findViewById<TextView>(ResourceIds.title_tv).text = version
            this.setupTextVersion(versionTextId)
        } else {
            findViewById<TextView>(ResourceIds.hint_tv).text = hint
            findViewById<TextView>(ResourceIds.title_tv).text = version
            findViewById<ImageView>(ResourceIds.arrow_iv).visibility = View.INVISIBLE
        }

        if (icon == null) {
            findViewById<ImageView>(ResourceIds.icon_iv).visibility = View.GONE
        } else {
            findViewById<ImageView>(ResourceIds.icon_iv).visibility = View.VISIBLE
            findViewById<ImageView>(ResourceIds.icon_iv).setImageDrawable(icon)
        }

        // Runs after the hint block, so a switch row hides the arrow even when setupTextVersion
        // showed it.
        if (styled.getBoolean(9, false)) {
            findViewById<ImageView>(ResourceIds.arrow_iv).visibility = View.INVISIBLE
            findViewById<SwitchCompat>(ResourceIds.option_sw).visibility = View.VISIBLE
        } else {
            findViewById<SwitchCompat>(ResourceIds.option_sw).visibility = View.INVISIBLE
        }

        // Disables the inner box as well as fading it, which also governs whether its click
        // listener fires.
        setRowEnabled(enabled)


        val switch = findViewById<SwitchCompat>(ResourceIds.option_sw)
        val innerBox = findViewById<ConstraintLayout>(ResourceIds.account_cl)
        // A switch row makes a tap anywhere on the inner box toggle the switch; a later
        // setOnClickListener call replaces this listener because it targets the same box.
        if (switch.visibility == View.VISIBLE) {
            innerBox.setOnClickListener { handleRowClick(this, it) }
        }

        // Checked last among the arrow rules, so a nav row shows the arrow whatever the hint,
        // version text or switch set earlier.
        if (isNav) {
            findViewById<ImageView>(ResourceIds.arrow_iv).visibility = View.VISIBLE
        }

        // Only clears the foreground; when true, the inner box keeps whatever foreground the
        // layout gives it.
        if (!showRowHighlight) {
            innerBox.foreground = null
        }

        styled.recycle()
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden view's space, so the row does not shift between
     * states; e.g. "" shows the arrow, while "abc" hides it and shows "abc".
     */
    private fun setupTextVersion(versionTextId: String?) {

        if (versionTextId == null || versionTextId.isBlank()) {
            findViewById<ImageView>(ResourceIds.arrow_iv).visibility = View.VISIBLE
            findViewById<TextView>(ResourceIds.version_tv).visibility = View.INVISIBLE
        } else {
            findViewById<ImageView>(ResourceIds.arrow_iv).visibility = View.INVISIBLE
            findViewById<TextView>(ResourceIds.version_tv).visibility = View.VISIBLE
            findViewById<TextView>(ResourceIds.version_tv).text = versionTextId
        }
    }

    /**
     * A blank value hides hint_tv rather than title_tv and writes nothing, so title_tv keeps its
     * previous text.
     */
    private fun setupTitleText(titleText: String?) {
        if (titleText == null || titleText.isBlank()) {
            findViewById<TextView>(ResourceIds.hint_tv).visibility = View.GONE
        } else {
            findViewById<TextView>(ResourceIds.title_tv).text = titleText
        }
    }

    /**
     * Example: false gives alpha 0.36 and isEnabled false, so the row fades and its click listener
     * stops firing.
     */
    fun setRowEnabled(isEnabled: Boolean) {
        if (isEnabled) {
            findViewById<ConstraintLayout>(ResourceIds.account_cl).alpha = 1f
            findViewById<ConstraintLayout>(ResourceIds.account_cl).isEnabled = true
        } else {
            findViewById<ConstraintLayout>(ResourceIds.account_cl).alpha = 0.36f
            findViewById<ConstraintLayout>(ResourceIds.account_cl).isEnabled = false
        }
    }

    /**
     * Returns null whenever the switch is not VISIBLE, so rows built without the switch attribute
     * get null even though the SwitchCompat is in the layout.
     */
    fun getSwitch(): SwitchCompat? =
        if (findViewById<SwitchCompat>(ResourceIds.option_sw).visibility == View.VISIBLE) {
            findViewById(ResourceIds.option_sw)
        } else {
            null
        }

    /**
     * The JvmName keeps this getter from clashing on the JVM with the getSwitch() function above,
     * which has the same signature.
     */
    val switch: SwitchCompat?
        @JvmName("switchView") get() = getSwitch()

    // Setter forms of the properties above, for the callers that call them.
    @JvmName("changeTitleText")
    fun setTitleText(titleText: String?) { this.titleText = titleText }

    /**
     * Both JvmNames rename these functions because setTitleText and setTextVersion would otherwise
     * clash on the JVM with the setters generated for the properties of the same names.
     */
    @JvmName("changeTextVersion")
    fun setTextVersion(textVersion: String) { this.textVersion = textVersion }

    fun setEnable(enable: Boolean) {
        enabled = enable
    }

    /**
     * Forwards to the inner box rather than this view, so the listener gets the box's foreground
     * feedback and is blocked by setRowEnabled(false).
     */
    override fun setOnClickListener(l: OnClickListener?) {
        findViewById<ConstraintLayout>(ResourceIds.account_cl).setOnClickListener(l)
    }

    companion object {
        /**
         * Lives in the companion, so the lambda passes the row in explicitly; performClick on a
         * visible, enabled SwitchCompat toggles it and fires its own listeners, while a hidden or
         * disabled switch makes the tap do nothing.
         */
        private fun handleRowClick(account: AccountView, view: View) {
            if (account.findViewById<SwitchCompat>(ResourceIds.option_sw).visibility == View.VISIBLE
                && account.findViewById<SwitchCompat>(ResourceIds.option_sw).isEnabled
            ) {
                account.findViewById<SwitchCompat>(ResourceIds.option_sw).performClick()
            }
        }
    }
}
