/*
 * Lists the signed-in consumer's bookings and reloads them on start, on swipe-to-refresh and
 * whenever the activity-scoped bookingsUpdated emits a non-null value. Each load calls
 * fetchBookings with the session token and email and shows the progress bar until the response
 * arrives or showError hides it. The response is handed to the adapter, and a placeholder group
 * appears when the list is empty and the response is not cached. Tapping a booking opens
 * AppointmentDetailFragment with that booking under "appointment". The new-appointment button
 * opens ScheduleAppointmentFragment.
 */
package com.octo.mbcd.consumer.ui.fragment.appointments

import app.adapters.AppointmentAdapter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.constraintlayout.widget.Group
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.BookingsRequest
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.fragment.profile.ProfileFragment
import com.octo.mbcd.consumer.ui.view.HomeToolbar
import app.ui.CalendarHelper
import app.ui.fragments.BaseModalFragment
import app.fragment.NotificationFragment
import app.servicedialog.AccountViewModel
import app.datetime.ConsumerPreferences
import viewmodel.BookingCareViewModel

class AppointmentsFragment : BaseFragment() {
  private val tag = AppointmentsFragment::class.java.simpleName

  private var bookingsViewModel: BookingCareViewModel? = null
  private var refreshViewModel: AccountViewModel? = null
  private var adapter: AppointmentAdapter? = null
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_appointments, container, false)
  }

  override fun isOverlayToolbar(): Boolean = false

  override fun isBackEnabled(): Boolean {
    return true
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Activity scope makes this the same AccountViewModel that AppointmentDetailFragment posts to
    // after a cancel.
    val refreshViewModelProvider = ViewModelProvider(requireActivity())
    refreshViewModel = refreshViewModelProvider.get(AccountViewModel::class.java)

    bookingsViewModel = BookingCareViewModel(ApiRepository(ApiService.Factory.create()), router, this)
    adapter = AppointmentAdapter()
    requireView().findViewById<RecyclerView>(R.id.rv_apppoints).adapter = adapter
    requireView().findViewById<RecyclerView>(R.id.rv_apppoints).layoutManager = LinearLayoutManager(requireContext())
    requireView().findViewById<HomeToolbar>(R.id.homeToolbar).onProfileClick = {
      (activity as? MainActivity)?.showFragmentWithBackStack(ProfileFragment(), true, true)
    }
    (activity as? MainActivity)?.setBottomNavigationVisible(true)

    adapter?.onItemClick = { booking ->
      val mainActivity = activity as? MainActivity
      if (mainActivity != null) {
        // The booking is passed under "appointment", the key AppointmentDetailFragment reads it
        // from.
        val appointmentDetailFragment = AppointmentDetailFragment().apply {
          arguments = bundleOf(
            Pair("appointment", booking)
          )
        }
        mainActivity.showFragment(
          appointmentDetailFragment, true)
      }
    }
    requireView().findViewById<Button>(R.id.btnNewAppo)?.let {
      it.setOnClickListener {
        (activity as? MainActivity)?.showFragment(
          ScheduleAppointmentFragment(), true)
      }
    }

    loadBookings()
    requireView().findViewById<HomeToolbar>(R.id.homeToolbar)?.apply {
      onNotificationClick = {
        val fragment: BaseModalFragment = NotificationFragment()
        fragment.show(parentFragmentManager, "notification")
      }
    }
    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
      // The swipe spinner is stopped at once, and loadBookings shows the progress bar instead.
      requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing=false
      loadBookings()
    }
    // Any non-null value triggers a reload, whatever it holds. A null value is ignored.
    refreshViewModel?.bookingsUpdated()?.observe(viewLifecycleOwner){
      if(it!=null){
        loadBookings()
      }
    }

  }


  override fun showError(message: String) {
    // Both indicators are cleared so a failed load does not leave a spinner or progress bar
    // showing.
    view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
    view?.findViewById<ProgressBar>(R.id.progress_view)?.let { CalendarHelper.setVisible(it,false) }
    super.showError(message)
  }

  /**
   * Each call observes the LiveData returned by that fetch, tied to the view lifecycle.
   */
  fun loadBookings() {
    requireView()
      .findViewById<ProgressBar>(R.id.progress_view)
      .let { CalendarHelper.setVisible(it,true) }
    // Besides the request, fetchBookings receives the view lifecycle owner and the session email.
    bookingsViewModel?.fetchBookings(
      BookingsRequest(sessionStore.getToken(true))
      , viewLifecycleOwner,sessionStore.getEmail()
    )?.observe(viewLifecycleOwner) { response ->
      requireView().findViewById<ProgressBar>(R.id.progress_view).let { CalendarHelper.setVisible(it,false) }
      adapter?.let {
        it.setBookings(response)
        // The placeholder shows only when the adapter is empty and the response is not cached. For
        // example, an empty cached response keeps it hidden, while an empty fresh response shows
        // it.
        requireView().findViewById<Group>(R.id.placeholder_grp).let {grp->
          CalendarHelper.setVisible(grp,it.getBookings().isEmpty() && !response.isCached)
        }
      }
    }
  }

  override fun onResume() {
    super.onResume()
    Log.d(tag,"onResume")
  }

  override fun onStop() {
    Log.d(tag,"onStop")
    super.onStop()
  }
}
