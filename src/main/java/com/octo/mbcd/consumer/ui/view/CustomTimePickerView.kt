/*
 * Shows a titled two-column grid of TimeModel slots, with a progress bar standing in for the grid
 * while loading. init inflates time_picker_view, sets the title from styled attribute 0 and wires
 * a TimePickerAdapter. Clicks on active items select that position and are then forwarded to
 * onItemClick. setTimeData feeds the adapter and selectedTime reads back the first item flagged
 * selected.
 */
package com.octo.mbcd.consumer.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.TimePickerAdapter
import app.attrs.ResourceIds
import app.attrs.StyleableIds
import app.ui.setVisible
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.model.TimeModel

class CustomTimePickerView : ConstraintLayout {
    private var adapter: TimePickerAdapter? = null
    private var loading = false
    var onItemClick: (TimeModel) -> Unit = {}

    /**
     * The onItemClick property already generates a JVM setter with this signature, so the function
     * needs a different JVM name to avoid a clash.
     */
    @JvmName("changeOnItemClick")
    fun setOnItemClick(listener: (TimeModel) -> Unit) { onItemClick = listener }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        LayoutInflater.from(context).inflate(R.layout.time_picker_view, this)

        val a = attrs?.let {
            context.obtainStyledAttributes(
                it, StyleableIds.customTimePickerView, defStyle, 0
            )
        }

        if (a != null) {
            findViewById<TextView>(ResourceIds.titleTv).text = a.getString(0)
        }

        adapter = TimePickerAdapter()
        val mLayoutManager = GridLayoutManager(context, 2)
        findViewById<RecyclerView>(ResourceIds.timeRv).adapter = adapter
        findViewById<RecyclerView>(ResourceIds.timeRv).layoutManager = mLayoutManager

        // Clicks on inactive items do nothing; the adapter selects the item before the listener is
        // called.
        adapter?.setOnItemClick { pos, item ->
            if (item.active) {
                adapter?.selectItem(pos)
                onItemClick.invoke(item)
            }
        }

        a?.recycle()
    }

    fun setLoading(isLoading: Boolean) {
        loading = isLoading
        findViewById<RecyclerView>(ResourceIds.timeRv).setVisible(!isLoading)
        findViewById<ProgressBar>(ResourceIds.progressBar).setVisible(isLoading)
    }

    val selectedTime: TimeModel?
        get() {
            return adapter?.getItems()?.find { it.selected }
        }

    fun setTimeData(list: List<TimeModel>) {
        // toMutableList hands the adapter a new list, so later changes to the caller's list don't
        // reach it.
        adapter?.setItems(list.toMutableList())
    }
}
