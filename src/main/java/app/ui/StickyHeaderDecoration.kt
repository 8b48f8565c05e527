/*
 * Reserves space above each list item that the adapter marks as a header and draws the adapter's
 * header view into that space. getItemOffsets fetches the header, measures and lays it out, caches
 * it by layout position and sets the top inset. onDrawOver then reads the cached view for each
 * visible header position and draws it just above its item, so headers scroll with their items.
 */
package app.ui

import android.graphics.Canvas
import android.graphics.Rect
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

class StickyHeaderDecoration(private val adapter: HeaderAdapter) : RecyclerView.ItemDecoration() {

    /**
     * Header views keyed by layout position, filled in getItemOffsets and read when drawing.
     */
    private val headers = SparseArray<View>()

    interface HeaderAdapter {
        fun isHeader(position: Int): Boolean
        fun getHeaderView(position: Int): View
    }

    /**
     * Sizes the header against the screen, not the list. With MATCH_PARENT width, a 1080px screen
     * and 16px side padding give an exact width of 1048. WRAP_CONTENT height is capped at the
     * screen height minus the vertical padding.
     */
    private fun layoutHeader(
        header: View,
        parent: ViewGroup
    ) {
        // If the view lacks layout params, assign them explicitly
        if (header.layoutParams == null) {
            header.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // Measure and layout the header view
        val displayMetrics = parent.context.resources.displayMetrics
        val widthSpec = View.MeasureSpec.makeMeasureSpec(
            displayMetrics.widthPixels, View.MeasureSpec.EXACTLY
        )
        val heightSpec = View.MeasureSpec.makeMeasureSpec(
            displayMetrics.heightPixels, View.MeasureSpec.EXACTLY
        )
        val childWidth = ViewGroup.getChildMeasureSpec(
            widthSpec, parent.paddingLeft + parent.paddingRight, header.layoutParams.width
        )
        val childHeight = ViewGroup.getChildMeasureSpec(
            heightSpec, parent.paddingTop + parent.paddingBottom, header.layoutParams.height
        )
        header.measure(childWidth, childHeight)
        // Laying the header out at the origin makes its height equal its measured height, which
        // getItemOffsets then uses as the top inset.
        header.layout(0, 0, header.measuredWidth, header.measuredHeight)
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val pos = parent.getChildLayoutPosition(view)
        if (pos != -1 && adapter.isHeader(pos)) {
            val headerView = adapter.getHeaderView(pos)
            headers.put(pos, headerView)
            layoutHeader(headerView, parent)
            outRect.top = headerView.height
        } else {
            // The cache keeps views only for positions currently reported as headers.
            headers.remove(pos)
        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)

        // Draw header views
        for (i in 0 until parent.childCount) {
            val view = parent.getChildAt(i)
            val pos = parent.getChildLayoutPosition(view)
            if (pos != -1 && adapter.isHeader(pos)) {
                c.save()
                // Draw header view
                val headerView = headers[pos]
                // view.y includes translation, so the header follows item animations and sits
                // exactly in the inset above its item.
                c.translate(0F, view.y - headerView.height)
                headerView.draw(c)
                c.restore()
            }
        }
    }
}
