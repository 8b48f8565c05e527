/*
 * Shows text lines in a RecyclerView, one row per line, each inflated from text_item. Lines arrive
 * all at once through setLines or setTextLines, or one at a time through addLine, and clear
 * empties them. Every change redraws the whole list with notifyDataSetChanged.
 */
package app.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.octo.mbcd.consumer.R

@SuppressLint("NotifyDataSetChanged")
class LogAdapter : RecyclerView.Adapter<LogAdapter.ViewHolder>() {
    private var lines: MutableList<String> = arrayListOf()

    /**
     * Keeps the passed list itself rather than a copy, so later addLine and clear calls also
     * change the caller's list.
     */
    fun setLines(lines: MutableList<String>) {
        this.lines = lines
        notifyDataSetChanged()
    }

    fun addLine(line: String) {
        this.lines.add(line)
        notifyDataSetChanged()
    }

    fun clear() {
        this.lines.clear()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.text_line).apply {
            text = lines[position]
        }
    }

    override fun getItemCount(): Int {
        return lines.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.text_item, parent, false)
        return ViewHolder(view)
    }

    fun setTextLines(inputString: String) {
        // Splitting keeps empty pieces, so "a\n\nb\n" gives four rows, and the last of them is
        // blank.
        val listOfLines = inputString.split("\n").toMutableList()
        setLines(listOfLines)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
