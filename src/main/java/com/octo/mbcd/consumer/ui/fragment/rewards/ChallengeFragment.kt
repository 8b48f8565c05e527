/*
 * Shows one reward challenge and lets the user claim it. onViewCreated builds a RewardsViewModel,
 * shows navigation, sets the window's no-limits layout flag, and fills the views from the
 * challenge stored in the arguments. Tapping claim calls startChallenge with the session token,
 * and a successful response marks the challenge ongoing and redraws the screen. The back arrow,
 * isBackEnabled and onDestroyView each call exitFullscreenMode, which hides navigation again and
 * clears the window flag.
 */
package com.octo.mbcd.consumer.ui.fragment.rewards

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import app.attrs.ResourceIds
import app.ui.loadImage
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.CommonRequest
import com.octo.mbcd.consumer.api.requestobject.CommonResponse
import com.octo.mbcd.consumer.model.RewardChallenge
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import viewmodel.RewardsViewModel

/**
 * Detail screen for a single challenge. The challenge object is held by reference in the
 * arguments bundle, and a successful claim changes its ongoing flag in place. After a rotation or
 * a process restore the screen is rebuilt from the bundle's copy.
 */
class ChallengeFragment() : BaseFragment() {
  /**
   * This constructor is for callers. The framework recreates the fragment with the no-argument
   * constructor and restores the arguments, which is why the challenge is kept in the bundle
   * rather than in a field.
   */
  constructor(challenge: RewardChallenge) : this() {
    arguments = bundleOf("challenge" to challenge)
  }

  /**
   * Read from the arguments on every access. requireArguments throws when no arguments are set,
   * and the cast throws when the key is missing or holds another type.
   */
  private val challenge: RewardChallenge get() = requireArguments().getSerializable("challenge") as RewardChallenge

  private var viewModel: RewardsViewModel? = null

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View? = inflater.inflate(R.layout.fragment_challenge, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Rebuilt on every onViewCreated, so each new view gets its own view model and repository.
    viewModel = RewardsViewModel(
      ApiRepository(ApiService.Factory.create()),
      router, this
    )

    // Let the window extend beyond the screen limits
    (activity as? MainActivity)?.setNavigationVisible(true)
    activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

    requireView().findViewById<ImageView>(ResourceIds.back)
      .setOnClickListener { onBackClicked(it) }

    requireView().findViewById<Button>(ResourceIds.claim_button).setOnClickListener { onClaimClicked(it) }

    updateView()
  }

  private fun updateView() {
    requireView().findViewById<ImageView>(ResourceIds.cover_image).loadImage(challenge.image)
    requireView().findViewById<TextView>(ResourceIds.expiration_date).text = challenge.expirationDate
    requireView().findViewById<TextView>(ResourceIds.challenge_title).text = challenge.title
    requireView().findViewById<TextView>(ResourceIds.challenge_description).text = challenge.description
    requireView().findViewById<TextView>(ResourceIds.challenge_points).text = challenge.points

    // An ongoing challenge shows the label and icon and hides the claim button; otherwise the
    // reverse applies. After a successful claim, the button cannot be tapped again on this screen.
    if (challenge.ongoing) {
      requireView().findViewById<TextView>(ResourceIds.ongoing_label).visibility = View.VISIBLE
      requireView().findViewById<ImageView>(ResourceIds.ongoing_icon).visibility = View.VISIBLE
      requireView().findViewById<Button>(ResourceIds.claim_button).visibility = View.GONE
    } else {
      requireView().findViewById<TextView>(ResourceIds.ongoing_label).visibility = View.GONE
      requireView().findViewById<ImageView>(ResourceIds.ongoing_icon).visibility = View.GONE
      requireView().findViewById<Button>(ResourceIds.claim_button).visibility = View.VISIBLE
    }
  }

  override fun isOverlayToolbar(): Boolean = false

  /**
   * Clears full-screen mode before returning true, so a back press handled through this check also
   * restores the window.
   */
  override fun isBackEnabled(): Boolean {
    exitFullscreenMode()
    return true
  }

  private fun onBackClicked(v: View) {
    exitFullscreenMode()
    (activity as? MainActivity)?.let { activity ->
      activity.supportFragmentManager?.popBackStack()
    }
  }

  private fun onClaimClicked(v: View) {
    // The response LiveData is observed with viewLifecycleOwner, so its observer is removed when
    // this view is destroyed.
    viewModel?.startChallenge(challenge.challengeId, CommonRequest(sessionStore.getToken(true)))
      ?.observe(
        viewLifecycleOwner,
        Observer { response -> onClaimResponse(response) })
  }

  private fun onClaimResponse(response: CommonResponse) {
    // A failed response leaves both the challenge and the screen unchanged.
    if (response.isSuccess) {
      challenge.ongoing = true
      updateView()
    }
  }

  fun exitFullscreenMode() {
    (activity as? MainActivity)?.setNavigationVisible(false)
    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
  }

  /**
   * Called again here so that leaving by any route, such as a replacement, also clears the window
   * flag. Clearing the flag and hiding navigation a second time after the back arrow changes
   * nothing.
   */
  override fun onDestroyView() {
    exitFullscreenMode()
    super.onDestroyView()
  }
}
