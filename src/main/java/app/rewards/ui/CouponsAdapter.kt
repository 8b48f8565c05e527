/*
 * Lists RewardCoupon items, each showing title, validity, description and a barcode. setCoupons
 * copies the given items into the adapter's own list and asks for a full rebind. onBindViewHolder
 * then fills each row from that list by position.
 */
package app.rewards.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.attrs.ResourceIds
import com.octo.mbcd.consumer.model.RewardCoupon
import com.octo.mbcd.consumer.ui.view.BarCodeView
import android.view.View

class CouponsAdapter : RecyclerView.Adapter<CouponsAdapter.CouponViewHolder>() {

    class CouponViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Public and mutable, so edits made outside setCoupons need their own notify call.
     */
    val coupons: MutableList<RewardCoupon> = mutableListOf()

    override fun getItemCount(): Int {
        return coupons.size
    }

    /**
     * A null list clears the coupons and shows an empty list, the same as an empty list. Otherwise
     * each coupon is copied in order.
     */
    fun setCoupons(list: List<RewardCoupon>?) {
        coupons.clear()
        if (list != null) {
            for (coupon in list) {
                coupons.add(coupon)
            }
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CouponViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(com.octo.mbcd.consumer.R.layout.rewards_coupon_list_item, parent, false)
        return CouponViewHolder(view)
    }

    override fun onBindViewHolder(holder: CouponViewHolder, position: Int) {
        val itemView = holder.itemView
        itemView.findViewById<TextView>(ResourceIds.title_tv).text =
            coupons[position].title
        itemView.findViewById<TextView>(ResourceIds.validity_tv).text =
            coupons[position].validity
        itemView.findViewById<TextView>(ResourceIds.coupon_description_tv).text =
            coupons[position].description
        // The barcode view receives barCodeValue through its code property.
        itemView.findViewById<BarCodeView>(ResourceIds.barcode_view).code =
            coupons[position].barCodeValue
    }

}
