package app.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputLayout

/** Visible when [visible], else gone. */
fun View.setVisible(visible: Boolean) {
    // GONE frees the view's space in the layout, unlike setVisibleIf.
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * This function and the View.setVisible extension both compile to setVisible(View, boolean) in one
 * class; the JVM name keeps them apart.
 */
@JvmName("setVisibleOf")
fun setVisible(view: View, visible: Boolean) = view.setVisible(visible)

/** Visible when [visible], else gone. */
fun View.setGone(visible: Boolean) = setVisible(visible)

fun View.setVisibleOrGone(visible: Boolean) = setVisible(visible)

fun View.showIf(visible: Boolean) = setVisible(visible)

fun View.displayIf(visible: Boolean) = setVisible(visible)

fun View.visible(visible: Boolean) = setVisible(visible)

fun TextView.showOngoing(ongoing: Boolean) = setVisible(ongoing)

/** Visible when [visible], else invisible, so the view keeps its place in the layout. */
fun View.setVisibleIf(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

fun setVisibleOrInvisible(view: View, visible: Boolean) = view.setVisibleIf(visible)

fun ImageView.loadImage(url: String?) {
    // Glide.with(this) ties the request to the lifecycle of the view's host.
    Glide.with(this).load(url).into(this)
}

fun ImageView.loadImage(@DrawableRes resId: Int) {
    Glide.with(this).load(resId).into(this)
}

fun ImageView.loadImageUri(uri: String?) = loadImage(uri)

fun ImageView.loadImageUrl(url: String?) = loadImage(url)

/** Calls [listener] with the text and the field after each change; returns the watcher added. */
fun EditText.addTextWatcher(listener: (String, EditText) -> Unit): TextWatcher {
    val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        // Null text reaches the listener as "".
        override fun afterTextChanged(s: Editable?) = listener(s?.toString().orEmpty(), this@addTextWatcher)
    }
    addTextChangedListener(watcher)
    return watcher
}

/** Calls [listener] after each change of the layout's field; returns the watcher added. */
fun TextInputLayout.addTextWatcher(listener: (Editable) -> Unit): TextWatcher {
    val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) = listener(s)
    }
    // With no EditText nothing is attached, yet the unattached watcher is still returned.
    editText?.addTextChangedListener(watcher)
    return watcher
}

/**
 * A missing field or null text reads as "".
 */
fun TextInputLayout.getInputText(): String = editText?.text?.toString().orEmpty()

fun TextInputLayout.setInputText(text: String?) {
    // A null text empties the field; without a field nothing happens.
    editText?.setText(text.orEmpty())
}

fun getTextValue(layout: TextInputLayout): String = layout.getInputText()

/** A read-only field shows its text but cannot be edited. */
fun TextInputLayout.setReadOnly(readOnly: Boolean) {
    // Only the inner EditText is disabled; without one this does nothing.
    editText?.isEnabled = !readOnly
}

fun setButtonEnabled(button: Button, enabled: Boolean) {
    button.isEnabled = enabled
}

fun TextView.setTextColorRes(@ColorRes colorRes: Int) {
    // The id is turned into a color through the view's context; passed straight to setTextColor it
    // would be read as a color value.
    setTextColor(ContextCompat.getColor(context, colorRes))
}

/** Places the view along its horizontal constraints in [parent], from 0 (start) to 1 (end). */
fun View.setIndicatorBias(parent: ConstraintLayout, bias: Float) {
    // Cloning copies parent's current constraints so that only this view's bias changes. The view
    // needs an id that parent's constraints use. E.g. 0.5 centres it between its horizontal
    // constraints.
    val set = ConstraintSet()
    set.clone(parent)
    set.setHorizontalBias(id, bias)
    set.applyTo(parent)
}
