/*
 * Shows the details of one booking passed in the arguments under "appointment", and offers cancel,
 * reschedule, call and message actions for it. When the view is created, it fills the detail views
 * from the booking and starts loading the dealer contact. The call and message buttons stay
 * disabled until a successful contact response with a non-blank phone sets contactPhone.
 * Cancelling asks for confirmation and then calls deleteBooking. On success it posts true to the
 * activity-scoped bookingsUpdated, which AppointmentsFragment observes to reload its list, and
 * then pops back to the previous screen. Rescheduling opens ScheduleAppointmentFragment with the
 * same booking.
 */
package com.octo.mbcd.consumer.ui.fragment.appointments

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.CommonRequest
import com.octo.mbcd.consumer.api.requestobject.DeleteBookingRequest
import com.octo.mbcd.consumer.model.Booking
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.view.CircleImageView
import app.ui.CalendarHelper
import app.servicedialog.AccountViewModel
import app.datetime.ConfirmDialog
import app.datetime.ConsumerPreferences
import app.datetime.formatDateLocalized
import app.datetime.formatDayAndTime
import app.datetime.formatTimeLocalized
import viewmodel.BookingCareViewModel
import viewmodel.ProfileViewModel

class AppointmentDetailFragment : BaseFragment() {

  private val tag = AppointmentDetailFragment::class.java.simpleName
  /**
   * Taken from the activity's ViewModelProvider, so it is the same instance that
   * AppointmentsFragment gets. That sharing is what lets a cancel here refresh the list there.
   */
  var cancelViewModel: AccountViewModel? = null
    private set
  var deleteBookingViewModel: BookingCareViewModel? = null
    private set
  var booking: Booking? = null
  private var contactViewModel: ProfileViewModel? = null
  private var contactPhone: String? = null
  /**
   * Registered when the fragment is constructed, before it is created, as the Activity Result API
   * requires. After a grant it dials whatever contactPhone holds at that moment. A denial does
   * nothing.
   */
  private val callPermissionLauncher = registerForActivityResult(
    ActivityResultContracts.RequestPermission()
  ) { granted ->
    if (granted) {
      dialPhone(contactPhone)
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_appointment_detail, container, false)
  }

  override fun isOverlayToolbar(): Boolean = false
  override fun isBackEnabled(): Boolean {
    return true
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    cancelViewModel = ViewModelProvider(requireActivity()).get(AccountViewModel::class.java)
    // These view models are built directly rather than through a provider, so each view creation
    // makes new instances.
    deleteBookingViewModel = BookingCareViewModel(ApiRepository(ApiService.Factory.create()), router, this)
    contactViewModel = ProfileViewModel(ApiRepository(ApiService.Factory.create()), router, this)

    arguments?.let { arguments ->
      booking = arguments.getParcelable<Booking>("appointment")
      booking?.let { booking->
        requireView().findViewById<View>(R.id.appDetailInclude).findViewById<TextView>(R.id.txtAppDetailTitle).text = booking.bookingType
        requireView().findViewById<View>(R.id.appDetailInclude).findViewById<TextView>(R.id.txtAppDetailDate).text = booking.appointment?.let { it.formatDayAndTime(requireView().findViewById<View>(R.id.appDetailInclude).findViewById<TextView>(R.id.txtAppDetailDate).context) }
        requireView().findViewById<View>(R.id.appDetailInclude).findViewById<TextView>(R.id.txtAppDetailDate).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.pending_tv).apply {
          // The pending label shows only for statuses below 3. For example, status 2 shows it and
          // status 3 hides it.
          CalendarHelper.setVisible(this, booking.bookingStatus<3)
        }
        requireView().findViewById<TextView>(R.id.textView16).text = booking.bookingType
        requireView().findViewById<TextView>(R.id.textView15).text = booking.bookingLocation
        requireView().findViewById<TextView>(R.id.txtAppDetailLocationSub).text = booking.branch
        requireView().findViewById<TextView>(R.id.txtAppDate).text =
          booking.appointment?.let { it.formatDateLocalized(context) }
        requireView().findViewById<TextView>(R.id.txtAppTime).text =
          booking.appointment?.let { it.formatTimeLocalized(context,"yyyy-MM-dd'T'HH:mm:ss","HH:mm aa") }
      }
    }
    (activity as? MainActivity)?.setBottomNavigationVisible(true)
    requireView().findViewById<View>(R.id.appDetailInclude).findViewById<ImageView>(R.id.img_appDetail_back).setOnClickListener {
      activity?.onBackPressed()
    }
    // Runs before the button listeners are set, and disables the call and message buttons until a
    // phone number arrives.
    loadDealerContact()
    requireView().findViewById<Button>(R.id.btnDetailCancel).setOnClickListener {

      ConfirmDialog.Builder(requireContext())
        .setTitle(this.getString(R.string.attention))
        .setMessage(this.getString(R.string.cancel_appointment_message))
        .setPositiveButton(
          getString(R.string.yes_proceed),
          object : ConfirmDialog.PositiveListener {
            override fun onClick(dialog: AlertDialog) {
              super.onClick(dialog)
              // The dialog is dismissed in the observer once a response arrives.
              progressDialog?.show()
              booking?.let {
                deleteBookingViewModel?.deleteBooking(
                  DeleteBookingRequest(
                    sessionStore.getToken(true),
                    it.consumerBookingId)
                )?.observe(viewLifecycleOwner, { response ->
                  progressDialog?.dismiss()
                  // On failure the dialog is only dismissed, and the screen stays open.
                  if (response.success) {
                    // Posting true makes the list screen's observer reload the bookings before
                    // this screen is popped.
                    cancelViewModel?.bookingsUpdated()?.postValue(true)
                    parentFragmentManager.popBackStack()
                  }
                })
              }
            }
          }
        )
        .setNegativeButton(
          getString(R.string.not_now),
          object : ConfirmDialog.NegativeListener {
            override fun onClick(dialog: AlertDialog) {
              super.onClick(dialog)
            }
          }
        )
        .build()
        .show()
    }
    requireView().findViewById<CircleImageView>(R.id.btnMsgIcConDetail)?.setOnClickListener {
      // Messaging is skipped until the dealer contact has loaded.
      if (contactPhone != null) {
        openMessaging()
      }
    }
    requireView().findViewById<CircleImageView>(R.id.btnPhoneIcConDetail).setOnClickListener {
      // If the permission is already granted, it dials now. Otherwise the launcher asks for it,
      // and its callback dials after a grant.
      if (ContextCompat.checkSelfPermission(
          requireContext(),
          Manifest.permission.CALL_PHONE
        ) == PackageManager.PERMISSION_GRANTED
      ) {
        dialPhone(contactPhone)
      } else {
        callPermissionLauncher.launch(Manifest.permission.CALL_PHONE)
      }
    }
    requireView().findViewById<Button>(R.id.btnDetailResch).setOnClickListener {
      val mainActivity = activity as? MainActivity
      if (mainActivity != null) {
        val scheduleAppointmentFragment = ScheduleAppointmentFragment()
        // The booking goes under the same "appointment" key this fragment reads, so the schedule
        // screen gets the booking being shown.
        scheduleAppointmentFragment.arguments = bundleOf(Pair("appointment", booking))
        mainActivity.showFragment(
          scheduleAppointmentFragment, true)
      }
    }
  }

  fun loadDealerContact() {
    // Both contact buttons stay disabled unless the contact request succeeds with a usable phone.
    requireView().findViewById<CircleImageView>(R.id.btnPhoneIcConDetail).isEnabled = false
    requireView().findViewById<CircleImageView>(R.id.btnMsgIcConDetail).isEnabled = false
    progressDialog?.show()
    contactViewModel?.getDealerContact(CommonRequest(sessionStore.getToken(true)))
      ?.observe(viewLifecycleOwner) { response ->
        progressDialog?.dismiss()
        // Both a success flag and a non-blank phone are required. Otherwise contactPhone and the
        // disabled buttons stay as they were.
        if (response?.isSuccess == true && response?.contactPhone.isNullOrBlank().not()) {
          contactPhone = response?.contactPhone
          requireView().findViewById<CircleImageView>(R.id.btnPhoneIcConDetail).alpha = 1f
          requireView().findViewById<CircleImageView>(R.id.btnMsgIcConDetail).alpha = 1f
          requireView().findViewById<CircleImageView>(R.id.btnPhoneIcConDetail).isEnabled = true
          requireView().findViewById<CircleImageView>(R.id.btnMsgIcConDetail).isEnabled = true
        }
      }
  }

  private fun dialPhone(phone: String?) {
    phone?.let {
      val intent = android.content.Intent(android.content.Intent.ACTION_DIAL)
      // ACTION_DIAL with a tel: URI opens the dialer with the number filled in but does not place
      // the call.
      intent.data = android.net.Uri.parse("tel:$it")
      startActivity(intent)
    }
  }

  fun openMessaging(){
    // Opens the default messaging app with the dealer's phone as the recipient.
    val intent = Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("smsto:$contactPhone"))
    // The message button calls this only after contactPhone is set.
    startActivity(intent)
  }

  override fun showError(message: String) {
    super.showError(message)
  }

  override fun onResume() {
    super.onResume()
    Log.d(tag,"onResume")
  }

  override fun onStop() {
    Log.d(tag,"onStop")
    super.onStop()
  }

  companion object

}
