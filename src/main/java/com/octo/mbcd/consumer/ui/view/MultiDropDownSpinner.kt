/*
 * Turns a spinner into a multi-select list: the adapter inserts a summary row at position 0 and
 * shifts the real items down by one. The closed spinner always renders that summary, which joins
 * the checked labels or falls back to a default text, while each drop-down item row toggles its
 * own entry in a shared BooleanArray and reports the change. Touches on the spinner are forwarded
 * to the adapter before normal handling, so it can disable the item rows while a press is in
 * progress.
 */
package com.octo.mbcd.consumer.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import androidx.appcompat.widget.AppCompatSpinner
import app.ui.setVisibleOrGone
import com.octo.mbcd.consumer.R

class MultiDropDownSpinner(context: Context?, set: AttributeSet?) :
    AppCompatSpinner(context!!, set) {

    private var adapter: CheckableAdapter? = null

    /**
     * Each call builds a fresh adapter, so earlier selections are dropped; a null defaultText
     * becomes empty.
     */
    fun setItems(items: List<String>, defaultText: String?, listener: SelectionListener? ){
        adapter = CheckableAdapter(context, defaultText ?: "", items.toTypedArray())
        adapter?.let { adapter ->
            adapter.listener = listener
            setAdapter(adapter)
        }
    }

    override fun onTouchEvent(motionEvent: MotionEvent?): Boolean {
        this.adapter?.handleTouch(motionEvent)
        return super.onTouchEvent(motionEvent)
    }
    fun getSelectedItems(): BooleanArray? {
        return adapter?.selectedItems
    }

    interface SelectionListener {
        fun onSelectionChanged(selected: BooleanArray)
    }

    class CheckableAdapter(context: Context, val defaultText: String, private val items: Array<String>) :
        ArrayAdapter<String>(context ,R.layout.spinner_checkable_element, R.id.label, items){

        /**
         * Holds one flag per item, indexed without the summary-row offset; click handlers flip
         * entries in place and pass this same array to the listener.
         */
        var selectedItems: BooleanArray = BooleanArray(items.size)
            private set
        var listener: SelectionListener? = null
        private var selectable = true

        init {
            for (index in selectedItems.indices){
                selectedItems[index] = false
            }
            selectable = true
        }

        // Position 0 is the summary row listing the selected items; the real items follow it
        override fun getItem(position: Int): String? {
            // Example: items A, B, C with the first and third checked give "A, C" through
            // joinToString's default separator; with nothing checked the row shows defaultText.
            return if (position == 0) {
                val selectedStr = arrayListOf<String>()
                for ((i, item) in items.withIndex()) {
                    if (selectedItems[i]) {
                        selectedStr.add(item)
                    }
                }
                val joined = selectedStr.joinToString()
                if(joined.isBlank()) defaultText else joined
            } else super.getItem((position - 1))
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getDropDownView(position, convertView, parent)
            view.findViewById<CheckBox>(R.id.check_item).setVisibleOrGone(position != 0)

            // The tag holds the index into the item list
            view.tag = position -1
            // Only row 0 reports enabled from isEnabled, so while handleTouch has cleared
            // selectable the item rows are disabled; otherwise every row is enabled.
            view.isEnabled = selectable || isEnabled(position)
            if(position > 0) {
                view.setOnClickListener {
                    (it.tag as? Int)?.let { i ->
                        selectedItems[i] = !selectedItems[i]
                        listener?.onSelectionChanged(selectedItems)
                        notifyDataSetChanged()
                    }
                }
                // The checkbox is refreshed on each bind because convert views are reused;
                // notifyDataSetChanged after a toggle rebinds the rows and the summary.
                view.findViewById<CheckBox>(R.id.check_item).isChecked = selectedItems[position -1]
            } else {
                view.setOnClickListener(null)
                view.isClickable = false
            }

            return view
        }

        override fun getCount(): Int {
            return super.getCount() + 1
        }

        override fun isEnabled(position: Int): Boolean {
            return position == 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // The position is forced to 0, so the closed spinner shows the summary whichever item
            // is selected.
            val view = super.getView(0, convertView, parent)
            val checkedView: CheckBox = view.findViewById(R.id.check_item)
            checkedView.visibility = View.GONE
            return view
        }

        fun handleTouch(motionEvent: MotionEvent?) {
            if (motionEvent?.action == MotionEvent.ACTION_DOWN){
                selectable = false
                notifyDataSetChanged()
            }else if (motionEvent?.action == MotionEvent.ACTION_UP){
                selectable = true
                notifyDataSetChanged()
            }
        }
    }

}
