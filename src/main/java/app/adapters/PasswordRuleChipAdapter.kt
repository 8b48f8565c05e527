/*
 * Shows one chip per password rule. A chip is either active (green, check visible) or inactive
 * (grey, check hidden). Callers flip a rule by its id string with setRuleActive and call
 * areAllActive to learn whether every rule is met. The chip list stays the one passed to the
 * constructor; only its active flags change.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.attrs.ResourceIds
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.model.ChipModel

class PasswordRuleChipAdapter(private var chips: List<ChipModel>) :
    RecyclerView.Adapter<PasswordRuleChipAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }

    /**
     * Maps a rule id to its label string resource; any other id maps to 0.
     */
    private fun getRuleStringRes(id: String): Int {
        return when (id) {
            KEY_EIGHT_CHARACTERS -> R.string.eight_character
            KEY_UPPERCASE -> R.string.one_uppercase
            KEY_LOWERCASE -> R.string.one_lowercase
            KEY_NUMBER -> R.string.one_number
            KEY_SYMBOL -> R.string.one_symbol
            else -> 0
        }
    }

    //ids of the password rules, matched against ChipModel.id
    companion object {
        val KEY_EIGHT_CHARACTERS = "8_Characters"
        val KEY_UPPERCASE = "1_Uppercase"
        val KEY_SYMBOL = "1_Symbol"
        val KEY_LOWERCASE = "1_Lowercase"
        val KEY_NUMBER = "1_Number"
    }
    //set the rule(respected condition is true)
    fun setRuleActive(id: String, active: Boolean) {
        // Only the first chip with a matching id changes; an unknown id changes nothing but still
        // triggers a full rebind.
        val chip = chips.find { it.id == id }
        chip?.active = active
        notifyDataSetChanged()
    }
    //if all options are green
    fun areAllActive(): Boolean = chips.all { it.active }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        with(holder.itemView) {
            findViewById<TextView>(R.id.chip_text_tv).setText(getRuleStringRes(chips[position].id))
            // Both branches set the background, text color and check visibility, because a
            // recycled view may still carry the other state. The check is made INVISIBLE rather
            // than GONE, so it keeps its space and the chip's size stays the same when toggled.
            if (chips[position].active) {
                findViewById<ConstraintLayout>(R.id.chip_layout).background =
                    AppCompatResources.getDrawable(context, R.drawable.shape_green_round)
                findViewById<TextView>(R.id.chip_text_tv).setTextColor(context.getColor(R.color.colorGreenPrimary))
                findViewById<ImageView>(R.id.chip_check_iv).visibility = View.VISIBLE
            } else {
                findViewById<ConstraintLayout>(R.id.chip_layout).background =
                    AppCompatResources.getDrawable(context, R.drawable.shape_lite_grey_round)
                findViewById<TextView>(R.id.chip_text_tv).setTextColor(context.getColor(R.color.color_splash_bg))
                findViewById<ImageView>(R.id.chip_check_iv).visibility = View.INVISIBLE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, p1: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.custom_chip, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return chips.size
    }

}
