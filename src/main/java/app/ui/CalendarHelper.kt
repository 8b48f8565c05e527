package app.ui

import android.text.Editable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import com.applandeo.materialcalendarview.CalendarView
import com.google.android.material.textfield.TextInputLayout

/**
 * Calendar and field helpers for callers that name them through `CalendarHelper.`; the view
 * helpers are the ones in ViewHelpers.kt.
 */
object CalendarHelper {

    /** Redraws the page after its disabled days were replaced. */
    fun refreshDisabledDays(calendarView: CalendarView) {
        // Only redraws the view; it reloads no day data.
        calendarView.invalidate()
    }

    /**
     * Same call as getText; a layout without a field gives "".
     */
    fun textOf(layout: TextInputLayout): String = layout.getInputText()

    fun getText(layout: TextInputLayout): String = layout.getInputText()

    /**
     * A null text empties the field.
     */
    fun setText(layout: TextInputLayout, text: String?) = layout.setInputText(text)

    fun addTextChangedListener(editText: EditText, afterTextChanged: (String, EditText) -> Unit) =
        editText.addTextWatcher(afterTextChanged)

    /**
     * Nothing is watched when the layout has no EditText.
     */
    fun addTextChangedListener(layout: TextInputLayout, afterTextChanged: (Editable) -> Unit) =
        layout.addTextWatcher(afterTextChanged)

    fun setTextColorRes(textView: TextView, @ColorRes colorRes: Int) = textView.setTextColorRes(colorRes)

    fun setVisible(view: View, visible: Boolean) = view.setVisible(visible)

    fun loadImage(imageView: ImageView, url: String?) = imageView.loadImage(url)
}
