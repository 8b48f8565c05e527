/*
 * Lists languages as rows with a round checkbox and keeps at most one row checked. A language id
 * given at construction is turned into a position while rows are bound. After that, tapping a row
 * moves the selection, reports the tapped position to the listener and rebinds every row, so only
 * that row stays checked.
 */
package app.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.model.Language

class LanguageAdapter(
    private val context: Context,
    private val items: List<Language>,
    private val selectedLanguageId: Int?
) : RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder>() {

    /**
     * -1 means no row is selected.
     */
    private var selectedPosition = -1

    var listener: OnLanguageSelectedListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_item_select_language, parent, false)
        return LanguageViewHolder(view)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun clearSelection() {
        // selectedLanguageId is kept, so the next bind of its matching row selects that row again.
        selectedPosition = -1
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {

        // While nothing is selected, the row whose languageId matches selectedLanguageId claims
        // the selection when it is bound; rows bound before it show unchecked until the next
        // rebind.
        if (selectedPosition == -1) {
            selectedLanguageId?.let {
                if (items[position].languageId == it) {
                    selectedPosition = position
                }
            }
        }


        holder.languageText?.text = items[position].description

        holder.itemLayout?.isEnabled = true
        holder.selectedBox?.isEnabled = true
        holder.languageText?.isEnabled = true

        holder.selectedBox?.setBackgroundResource(R.drawable.selector_check_box_round)
        holder.selectedBox?.isChecked = selectedPosition == position

        holder.itemLayout?.setOnClickListener { view -> onItemClicked(position, view) }

    }


    private fun onItemClicked(position: Int, view: View) {
        selectedPosition = position
        // Only the position is passed, not the Language itself.
        listener?.onLanguageSelected(position)

        notifyDataSetChanged()
    }


    override fun getItemCount(): Int {
        return items.size
    }

    class LanguageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var languageText: TextView? = view.findViewById(R.id.tv_language)
        var itemLayout: RelativeLayout? = view.findViewById(R.id.rl_item_view)
        var selectedBox: CheckBox? = view.findViewById(R.id.cb_selected)
    }

    interface OnLanguageSelectedListener {
        fun onLanguageSelected(position: Int)
    }
}
