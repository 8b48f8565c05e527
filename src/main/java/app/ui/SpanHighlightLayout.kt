/*
 * Highlights the first occurrence of the text property inside one TextView by covering it with a
 * span from getSpan(). onViewAdded picks that TextView: either a direct TextView child or the
 * TextView of a nested SpanHighlightLayout, so nested layouts can each add their own span to the
 * same text. Setting text or adding that child calls applyHighlight, which first removes the span
 * this instance placed earlier. Measuring and layout place every non-gone child at its top-left
 * margins, and the layout-param overrides give children the MarginLayoutParams that the casts
 * expect.
 */
package app.ui

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import app.attrs.StyleableIds
import kotlin.math.max

abstract class SpanHighlightLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    var textView: TextView? = null
    /**
     * Holds the span this instance last applied so the next applyHighlight can remove it; it is
     * null when nothing is highlighted.
     */
    private var span: Any? = null

    /**
     * text to highlight
     */
    var text: String = ""
        set(value) {
            field = value
            applyHighlight()
        }

    /**
     * This runs while textView is still null, so text read from XML is only stored until a
     * TextView child is added.
     */
    init {
        if (attrs != null) {
            val
                    array = context.obtainStyledAttributes(attrs, StyleableIds.SpanHighlightLayout, defStyleAttr, 0)
            text = array.getString(0) ?: text
            array.recycle()
        }
    }

    fun applyHighlight() {
        val textV = textView ?: return
        // The new SpannableString copies the existing spans, including those added by nested
        // layouts, so only this instance's span is removed.
        if (span != null) {
            val spannable = SpannableString(textV.text)
            spannable.removeSpan(span)
            textV.setText(spannable, TextView.BufferType.SPANNABLE)
            span = null
        }
        // Blank text leaves the old highlight removed and adds no new one.
        if (text.isBlank()) return
        // Only the first match is used. With text "ab" in "xxabyy", idx is 2 and the span covers
        // index 2 up to 4; no match leaves the text unhighlighted.
        val idx = textV.text?.indexOf(text) ?: -1
        if (idx > -1) {
            val spannable = SpannableString(textV.text)
            span = getSpan()
            spannable.setSpan(span, idx, idx + text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            textV.setText(spannable, TextView.BufferType.SPANNABLE)
        }
    }

    /**
     * Called anew for each highlight; the returned object is stored in span and later passed to
     * removeSpan.
     */
    abstract fun getSpan() : Any

    /**
     * Children are placed at their left and top margins, ignoring padding, so they overlap from
     * the top-left corner.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        children.forEach { child ->
            if (child.visibility != View.GONE) {
                val childLeft: Int
                val childTop: Int
                val params = child.layoutParams as MarginLayoutParams
                childLeft = params.leftMargin
                childTop = params.topMargin
                child.layout(
                    childLeft,
                    childTop,
                    childLeft + child.measuredWidth,
                    childTop + child.measuredHeight
                )
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val fillViews: MutableList<View> = ArrayList()

        // match_parent children need a second pass unless both specs are exact.
        val measureMatchParentChildren =
            MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY ||
                    MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY
        fillViews.clear()

        var childState = 0
        var maxWidth = 0
        var maxHeight = 0

        // Iterate through all children, measuring them and computing our dimensions
        // from their size.
        children.forEach { child ->
            if (child.visibility != View.GONE) {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
                val params = child.layoutParams as MarginLayoutParams
                maxWidth = max(
                    maxWidth,
                    child.measuredWidth + params.leftMargin + params.rightMargin
                )
                maxHeight = max(
                    maxHeight,
                    child.measuredHeight + params.topMargin + params.bottomMargin
                )
                childState = View.combineMeasuredStates(childState, child.measuredState)
                if (measureMatchParentChildren &&
                    (params.width == LayoutParams.MATCH_PARENT || params.height == LayoutParams.MATCH_PARENT)
                ) {
                    fillViews.add(child)
                }
            }
        }

        maxWidth = max(maxWidth, suggestedMinimumWidth)
        maxHeight = max(maxHeight, suggestedMinimumHeight)
        // measuredState stores the height flag shifted down, so it is shifted back before the
        // height is resolved.
        setMeasuredDimension(
            View.resolveSizeAndState(maxWidth, widthMeasureSpec, childState),
            View.resolveSizeAndState(
                maxHeight,
                heightMeasureSpec,
                childState shl View.MEASURED_HEIGHT_STATE_SHIFT
            )
        )

        // Re-measure match_parent children against our final size when there are
        // at least two of them.
        if (fillViews.size > 1) {
            // Runs only when more than one child matches the parent; otherwise the first
            // measurement stands. A match_parent side gets an exact spec: a 300px-wide layout with
            // 10px side margins gives an exact width of 280. Any other side is measured again from
            // this layout's incoming spec.
            for (view in fillViews) {
                val params = view.layoutParams as MarginLayoutParams
                val childWidthMeasureSpec = if (params.width == LayoutParams.MATCH_PARENT) {
                    MeasureSpec.makeMeasureSpec(
                        max(0, measuredWidth - params.leftMargin - params.rightMargin),
                        MeasureSpec.EXACTLY
                    )
                } else {
                    ViewGroup.getChildMeasureSpec(
                        widthMeasureSpec,
                        params.leftMargin + params.rightMargin,
                        params.width
                    )
                }
                val childHeightMeasureSpec = if (params.height == LayoutParams.MATCH_PARENT) {
                    MeasureSpec.makeMeasureSpec(
                        max(0, measuredHeight - params.topMargin - params.bottomMargin),
                        MeasureSpec.EXACTLY
                    )
                } else {
                    ViewGroup.getChildMeasureSpec(
                        heightMeasureSpec,
                        params.topMargin + params.bottomMargin,
                        params.height
                    )
                }
                view.measure(childWidthMeasureSpec, childHeightMeasureSpec)
            }
        }
    }

    /**
     * Only the first qualifying child is taken. A nested layout whose textView is still null
     * leaves this one unset, so a later child can still supply it.
     */
    override fun onViewAdded(child: View?) {
        super.onViewAdded(child)
        if (textView == null) {
            when (child) {
                is SpanHighlightLayout -> {
                    textView = child.textView
                    applyHighlight()
                    return
                }

                is TextView -> {
                    textView = child
                    applyHighlight()
                    return
                }

                else -> {}
            }
        }
    }

    /**
     * Returning MarginLayoutParams here and below keeps the casts in onMeasure and onLayout valid
     * for children inflated from XML or added without params.
     */
    override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams {
        return MarginLayoutParams(context, attrs)
    }

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
        return MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    }
}
