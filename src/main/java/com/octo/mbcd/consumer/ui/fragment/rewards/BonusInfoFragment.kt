/*
 * Shows a fixed bonus points detail screen. It sets the shared header's title to the bonus points
 * string, loads a bundled drawable into the hero image, and pops the back stack when the header's
 * back arrow is tapped.
 */
package com.octo.mbcd.consumer.ui.fragment.rewards

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.attrs.ResourceIds
import app.ui.loadImage
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment

class BonusInfoFragment : BaseFragment() {
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
    inflater.inflate(R.layout.fragment_bonus_detail, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // The title, and later the back arrow, are looked up inside the header view rather than from
    // the root view.
    requireView().findViewById<View>(ResourceIds.header).apply {
      findViewById<TextView>(ResourceIds.title).setText(getString(R.string.bonus_points))
    }

    val heroImageView = requireView().findViewById<ImageView>(ResourceIds.hero_image)
    heroImageView.loadImage(R.drawable.reward_photo)

    requireView().findViewById<View>(ResourceIds.header).findViewById<ImageView>(ResourceIds.back)
      .setOnClickListener { onBackClicked(it) }
  }

  /**
   * Pops the fragment back stack only when the host is a MainActivity; in any other host the tap
   * does nothing.
   */
  private fun onBackClicked(v: View) {
    (activity as? MainActivity)?.let { activity ->
      activity.supportFragmentManager?.popBackStack()
    }
  }

  override fun isOverlayToolbar(): Boolean = false

  override fun isBackEnabled(): Boolean = true

  override fun onDestroyView() {
    super.onDestroyView()
  }
}
