/*
 * Inflates a toolbar layout into this ConstraintLayout, applies XML attributes for the title and
 * for showing the back, notification and profile buttons, and forwards each button's click to a
 * replaceable lambda. The click listeners are attached once during construction and call the
 * property value current at click time, so callers may assign handlers any time after
 * construction. The title property and setNotificationBadge change the inflated views directly
 * afterwards.
 */
package com.octo.mbcd.consumer.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.setVisibleIf
import app.ui.setVisibleOrGone
import com.octo.mbcd.consumer.R

class HomeToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs) {

    /**
     * The setter writes to the inflated title view; neither the initial empty value nor a title
     * from XML goes through it, so this field reads empty until assigned.
     */
    var title: String = ""
        set(value) {
            field = value
            findViewById<TextView>(R.id.title_tv)?.text = value
        }
    var onProfileClick: () -> Unit = {}
    var onNotificationClick: () -> Unit = {}
    var onBackClick: () -> Unit = {}

    // Setter forms of the properties above, for the callers that call them.
    @JvmName("changeOnProfileClick")
    fun setOnProfileClick(listener: () -> Unit) { onProfileClick = listener }

    /**
     * The JvmName renames avoid a JVM signature clash with the setters Kotlin generates for the
     * properties of the same name.
     */
    @JvmName("changeOnNotificationClick")
    fun setOnNotificationClick(listener: () -> Unit) { onNotificationClick = listener }

    init {
        initialize(context, attrs)
    }

    private fun initialize(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) {
        // Inflation must come first, since every findViewById below relies on the inflated
        // children.
        LayoutInflater.from(context).inflate(R.layout.home_toolbar, this)
        val typedArray = attrs?.let { context?.obtainStyledAttributes(it, R.styleable.HomeToolbar, defStyle, 0) }
        if (typedArray != null) {
            // Indices are positions in R.styleable.HomeToolbar: 3 title, 0 back, 1 notification, 2
            // profile, with every flag defaulting to false.
            val title = typedArray.getString(3)
            val hasBackBtn = typedArray.getBoolean(0, false)
            val isNotificationVisible = typedArray.getBoolean(1, false)
            val isProfileVisible = typedArray.getBoolean(2, false)

            findViewById<ImageView>(R.id.notification_btn).setVisibleIf(isNotificationVisible)
            findViewById<ImageView>(R.id.profile_btn).setVisibleIf(isProfileVisible)
            findViewById<ImageView>(R.id.iv_back).setVisibleOrGone(hasBackBtn)



            if (title != null) {
                findViewById<TextView>(R.id.title_tv).text = title
            }

            typedArray.recycle()
        }


        findViewById<ImageView>(R.id.profile_btn).setOnClickListener {
            onProfileClick()
        }

        findViewById<ImageView>(R.id.notification_btn).setOnClickListener {
            onNotificationClick()
        }

        findViewById<ImageView>(R.id.iv_back)?.setOnClickListener {
            onBackClick()
        }
    }

    fun setNotificationBadge(enabled: Boolean) {
        if (enabled) {
            findViewById<ImageView>(R.id.notification_btn).setImageResource(R.drawable.ic_notification_badge)
        } else {
            findViewById<ImageView>(R.id.notification_btn).setImageResource(R.drawable.ic_notification_white)
        }
    }


}
