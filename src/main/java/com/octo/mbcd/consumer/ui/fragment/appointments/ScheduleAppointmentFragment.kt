/*
 * Lets the user book a care appointment, or change one passed in, by choosing a booking type,
 * location, vehicle, service types, a calendar day and a time slot, then saving it. onViewCreated
 * builds two view models and creates the empty lists in setupSpinners. requestData then starts
 * four requests, and their observers fill the spinners and count toward closing the progress
 * dialog. The type, location, vehicle and time lists keep a hint entry at index 0, so a spinner
 * position indexes its response list directly. Picking a type and a location shows the calendar,
 * loads the open days for the visible month and then loads that day's time slots.
 */
package com.octo.mbcd.consumer.ui.fragment.appointments

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import callback.LoadListener
import com.applandeo.materialcalendarview.CalendarView
import com.applandeo.materialcalendarview.EventDay
import com.applandeo.materialcalendarview.listeners.OnDayClickListener
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.BookingLocationRequest
import com.octo.mbcd.consumer.api.requestobject.BookingTimeRequest
import com.octo.mbcd.consumer.api.requestobject.BookingTypeRequest
import com.octo.mbcd.consumer.api.requestobject.CommonRequest
import com.octo.mbcd.consumer.api.requestobject.GetBookingDaysRequest
import com.octo.mbcd.consumer.api.requestobject.SaveBookingRequest
import com.octo.mbcd.consumer.api.requestobject.VehiclesRequest
import com.octo.mbcd.consumer.model.Booking
import com.octo.mbcd.consumer.model.BookingLocationResponse
import com.octo.mbcd.consumer.model.BookingTimeResponse
import com.octo.mbcd.consumer.model.BookingTypeResponse
import com.octo.mbcd.consumer.model.GetServiceTypeResponseItem
import com.octo.mbcd.consumer.model.TimeModel
import com.octo.mbcd.consumer.model.Vehicle
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.fragment.SuccessFragment
import com.octo.mbcd.consumer.ui.view.CustomTimePickerView
import com.octo.mbcd.consumer.ui.view.MultiDropDownSpinner
import app.servicedialog.AccountViewModel
import app.ui.setVisible
import app.ui.setVisibleOrInvisible
import app.datetime.IntentKeys
import app.datetime.disableAllDaysInPage
import app.datetime.disableUnavailableDays
import app.datetime.formatTimeLocalized
import app.datetime.ifNotEmpty
import app.datetime.isSameField
import app.datetime.parseDate
import app.datetime.parseHours
import app.datetime.parseMinutes
import app.datetime.reformatDate
import app.datetime.onPageChange
import viewmodel.BookingCareViewModel
import viewmodel.VehiclesViewModel
import java.util.ArrayList
import java.util.Calendar

/**
 * The fragment is the item-selected listener for all five spinners, so onItemSelected decides from
 * the adapter view's id which reaction applies.
 */
class ScheduleAppointmentFragment : BaseFragment(), AdapterView.OnItemSelectedListener {
    /**
     * Both view models are created in onViewCreated, so they are null until then.
     */
    private var bookingViewModel: BookingCareViewModel? = null
    private var vehicleViewModel: VehiclesViewModel? = null
    /**
     * Each response list is paired with the descriptions list below it, which holds the same items
     * in the same order; the spinners show the descriptions, and the response list supplies the
     * ids at the same position.
     */
    var bookingTypes: java.util.ArrayList<BookingTypeResponse>? = null
    var bookingLocations: java.util.ArrayList<BookingLocationResponse>? = null
    var bookingTimes: java.util.ArrayList<BookingTimeResponse>? = null
    var vehicles: java.util.ArrayList<Vehicle>? = null
    var serviceTypes: java.util.ArrayList<GetServiceTypeResponseItem>? = null
    var bookingTypeDescriptions: java.util.ArrayList<String>? = null
    var locationDescriptions: java.util.ArrayList<String>? = null
    var timeDescriptions: java.util.ArrayList<String>? = null
    var vehicleDescriptions: java.util.ArrayList<String>? = null
    var serviceDescriptions: MutableList<String>? = null

    /**
     * Created once in setupSpinners over timeDescriptions; populateBookingTimes refills that same
     * list and calls updateData to refresh the spinner.
     */
    var timeAdapter: HintArrayAdapter? = null
    /**
     * Incremented by each of the four observers in requestData; loadListener resets it to 0 once
     * it reaches 4.
     */
    var loadCount = 0
    private var loadListener: LoadListener? = null
    /**
     * The day, month and year of the picked date; the month is 1-based (March is 3), unlike
     * Calendar.MONTH. All three stay -1 until setupSpinners runs.
     */
    var selectedDay: Int = -1
    var selectedMonth: Int = -1
    var selectedYear: Int = -1
    /**
     * Read from the "appointment" argument; when present it prefills comments, date, type,
     * location, vehicle and time.
     */
    var booking: Booking? = null
    /**
     * Copied from the passed booking and sent with the save request; it stays null when no booking
     * with an id was passed.
     */
    var consumerBookingId: Int? = null
    private var rewardPoints = 0
    private val tag = ScheduleAppointmentFragment::class.java.simpleName

    // Views of the fragment layout, looked up through the view cache
    private val spinnerBookingType: AppCompatSpinner?
        get() = findCachedView(R.id.spinner_type) as AppCompatSpinner?
    private val spinnerLocation: AppCompatSpinner?
        get() = findCachedView(R.id.spinner_location) as AppCompatSpinner?
    private val spinnerTime: AppCompatSpinner?
        get() = findCachedView(R.id.spinner_time) as AppCompatSpinner?
    private val spinnerVehicle: AppCompatSpinner?
        get() = findCachedView(R.id.spinner_vehicle) as AppCompatSpinner?
    private val spinnerService: MultiDropDownSpinner?
        get() = findCachedView(R.id.spinner_service) as MultiDropDownSpinner?
    private val progressSlot: ProgressBar?
        get() = findCachedView(R.id.progress_slot) as ProgressBar?
    private val commentsEdit: EditText?
        get() = findCachedView(R.id.comments_et) as EditText?
    private val toolbarView: View?
        get() = findCachedView(R.id.toolbar)
    private val rewardGroup: Group?
        get() = findCachedView(R.id.reward_grp) as Group?
    private val rewardHeader: TextView?
        get() = findCachedView(R.id.reward_header_tv) as TextView?
    private val rewardSwitch: SwitchCompat?
        get() = findCachedView(R.id.reward_switch) as SwitchCompat?
    private val rewardPointsText: TextView?
        get() = findCachedView(R.id.reward_points_tv) as TextView?
    private val rewardValue: TextView?
        get() = findCachedView(R.id.reward_value_tv) as TextView?
    private val submitButton: Button?
        get() = findCachedView(R.id.submit_btn) as Button?
    private val calendarGroup: Group?
        get() = findCachedView(R.id.calendar_grp) as Group?
    private val calendarLoadingGroup: Group?
        get() = findCachedView(R.id.calendar_loading_grp) as Group?
    private val calendarView: CalendarView?
        get() = findCachedView(R.id.calendar_view) as CalendarView?
    private val timePicker: CustomTimePickerView?
        get() = findCachedView(R.id.time_picker) as CustomTimePickerView?
    private val slotLabel: TextView?
        get() = findCachedView(R.id.slot_label_tv) as TextView?
    private val slotTimeText: TextView?
        get() = findCachedView(R.id.slot_time_tv) as TextView?
    private val rootConstraintLayout: ConstraintLayout?
        get() = findCachedView(R.id.root_layout) as ConstraintLayout?
    private val scrollView: NestedScrollView?
        get() = findCachedView(R.id.scroll_view) as NestedScrollView?

    
    private fun populateBookingTypes(response: ArrayList<BookingTypeResponse>) {
        // Both lists are cleared before the refill, so a repeated emission from the observer
        // replaces the entries instead of adding them a second time.
        bookingTypes!!.clear()
        bookingTypeDescriptions!!.clear()

        // Add default hint
        val hint = getString(R.string.care_appointment_hint)
        // The hint entry takes position 0 with id -1; HintArrayAdapter grays it and makes it
        // unselectable in the dropdown.
        bookingTypes!!.add(BookingTypeResponse(-1, hint))

        // Add fetched booking types
        bookingTypes!!.addAll(response)

        // Update descriptions for spinner
        for (bt in bookingTypes!!) {
            bookingTypeDescriptions!!.add(bt.description)
        }

        // Create and set adapter
        val maintenanceAdapter = HintArrayAdapter(context, bookingTypeDescriptions!!)
        maintenanceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerBookingType!!.setAdapter(maintenanceAdapter)

        // The passed booking stores its type as a description string, so it is matched by text
        // rather than by id.
        if (booking != null && booking!!.bookingType != null) {
            booking!!.bookingType.ifNotEmpty { bookingType ->
                val pos = bookingTypes?.indexOfFirst { it.description == bookingType }?.takeIf { it >= 0 }
                // The selection is applied only while the spinner still shows the hint (position
                // 0), so a later emission does not override what the user has already chosen.
                if (pos != null && pos != -1 && spinnerBookingType!!.getSelectedItemPosition() < 1) {
                    spinnerBookingType!!.setSelection(pos)
                }
            }
        }
    }

    /**
     * Follows the same pattern as populateBookingTypes; the response must not be null, because it
     * is added with !!.
     */
    private fun populateBookingLocations(response: java.util.ArrayList<BookingLocationResponse>?) {
        bookingLocations!!.clear()
        locationDescriptions!!.clear()

        // Add default hint
        val hint = getString(R.string.care_location_hint)
        bookingLocations!!.add(BookingLocationResponse(-1, hint))

        // Add fetched booking locations
        bookingLocations!!.addAll(response!!)

        // Update descriptions for spinner
        for (bt in bookingLocations!!) {
            locationDescriptions!!.add(bt.description)
        }

        // Create and set adapter
        val maintenanceAdapter = HintArrayAdapter(requireActivity(), locationDescriptions!!)
        maintenanceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerLocation!!.setAdapter(maintenanceAdapter)

        // The location is matched by description text, like the booking type, and is applied only
        // while the spinner is still on the hint.
        if (booking != null && booking!!.bookingLocation != null) {
            booking!!.bookingLocation.ifNotEmpty { bookingLocation ->
                val pos = bookingLocations?.indexOfFirst { it.description == bookingLocation }?.takeIf { it >= 0 }
                if (pos != null && pos != -1 && spinnerLocation!!.getSelectedItemPosition() < 1) {
                    spinnerLocation!!.setSelection(pos)
                }
            }
        }
    }

    /**
     * Unlike the other lists, service types get no hint entry, so index i of the selection array
     * from MultiDropDownSpinner maps straight to serviceTypes[i]. onSubmitClicked relies on this.
     */
    private fun setServiceTypes(serviceTypes: kotlin.collections.List<GetServiceTypeResponseItem>?) {
        this.serviceTypes!!.clear()
        serviceDescriptions!!.clear()

        this.serviceTypes!!.addAll(serviceTypes!!)

        for (bt in this.serviceTypes!!) {
            serviceDescriptions!!.add(bt.description)
        }

        serviceDescriptions?.let { descriptions ->
            spinnerService!!.setItems(
                descriptions.toList(),
                getString(R.string.service),
                object : MultiDropDownSpinner.SelectionListener {
                    // Any change in the multi-select is routed into onItemSelected with the
                    // service spinner as the adapter view. Since that is not the time spinner,
                    // this recomputes the submit state and the calendar visibility.
                    override fun onSelectionChanged(selected: BooleanArray) {
                        this@ScheduleAppointmentFragment.onItemSelected(
                            spinnerService,
                            null,
                            0,
                            0
                        )
                    }
                })
        }
    }


    /**
     * The vehicle hint is a blank Vehicle named with the "select" string and given
     * consumerVehicleId -1, which keeps vehicles and vehicleDescriptions aligned with the spinner
     * positions.
     */
    private fun setVehicles(vehicles: kotlin.collections.List<Vehicle>) {
        this.vehicles?.clear()
        vehicleDescriptions?.clear()

        // Add default hint
        val hint = Vehicle()
        hint.vehicleName = getString(R.string.select)
        hint.consumerVehicleId = -1
        this.vehicles!!.add(hint)

        this.vehicles?.addAll(vehicles)

        this.vehicles?.let { list ->
            for (bt in list) {
                vehicleDescriptions?.add(bt.vehicleName)
            }
        }

        // Create and set adapter
        val adapter = HintArrayAdapter(requireActivity(), vehicleDescriptions!!)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerVehicle?.setAdapter(adapter)

        // A booking whose vehicle id is not in the list gives -1 from indexOfFirst, which leaves
        // the spinner as it is.
        if (booking != null) {
            // Vehicles are matched by consumerVehicleId rather than by name. Unlike type and
            // location, this selection is applied on every call, not only while the spinner still
            // shows the hint.
            val vehicleId = booking!!.consumerVehicleId
            val pos = this.vehicles?.indexOfFirst { it.consumerVehicleId == vehicleId }
            if (pos != null && pos != -1) {
                spinnerVehicle!!.setSelection(pos)
            }
        }
    }

    /**
     * Called from the fetchBookingTimes observer. It swaps the progress bar back to the time
     * spinner and rebuilds the slot list for the selected day.
     */
    private fun populateBookingTimes(response: java.util.ArrayList<BookingTimeResponse>?) {
        setVisibleOrInvisible(spinnerTime!!, true)
        setVisibleOrInvisible(progressSlot!!, false)

        timeDescriptions!!.clear()
        bookingTimes!!.clear()

        // Add default hint
        val hint = getString(R.string.care_time_hint)
        bookingTimes!!.add(BookingTimeResponse(hint))

        // Add fetched booking times
        bookingTimes!!.addAll(response!!)

        // Update descriptions for spinner
        for (bt in bookingTimes!!) {
            // The descriptions hold the localized display text, while bookingTimes keeps the raw
            // time strings that onSubmitClicked later parses into hours and minutes.
            timeDescriptions!!.add(bt.time.formatTimeLocalized(context))
        }
        timeAdapter!!.updateData(timeDescriptions!!)

        if (booking != null && booking!!.appointment != null) {
            // The booking's appointment is reduced to an "HH:mm" string so it can be compared with
            // the slot times returned by the server.
            val timeStr = booking!!.appointment!!.reformatDate("HH:mm")
            if (timeStr != null) {
                var pos = bookingTimes?.indexOfFirst { it.time == timeStr }
                if (pos != null && pos == -1) {
                    // If the booked time is not among the free slots, it is appended at the end.
                    // This lets an existing appointment show its own time again; for example, with
                    // slots [hint, 09:00, 10:00] and a booking at 11:30, pos becomes 3.
                    bookingTimes?.add(BookingTimeResponse(timeStr))
                    timeDescriptions?.add(timeStr.formatTimeLocalized(context))
                    timeAdapter!!.updateData(timeDescriptions!!)
                    pos = bookingTimes!!.lastIndex
                }
                if (pos != null && pos != -1 && spinnerTime!!.getSelectedItemPosition() < 1) {
                    // The prefill applies only while the selected day-of-month equals the
                    // appointment's day, so picking another day does not preselect the old time.
                    if (selectedDay == booking!!.appointment
                            ?.let { it.reformatDate("dd")?.toInt() }
                    ) {
                        spinnerTime!!.setSelection(pos)
                    }
                }
            }
        }
    }


    /**
     * Order matters here: the view models and the booking must exist before setupSpinners
     * autofills the calendar, and setupSpinners must create the lists before requestData's
     * observers clear and fill them with !!.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each view model gets its own repository built from a new ApiService, along with the
        // router and this fragment.
        bookingViewModel = BookingCareViewModel(
            ApiRepository(ApiService.create()),
            router,
            this
        )
        vehicleViewModel = VehiclesViewModel(
            ApiRepository(ApiService.create()),
            router,
            this
        )
        val bundle = arguments
        if (bundle != null) {
            booking = bundle.getParcelable<Booking?>("appointment")
            if (booking != null && booking!!.consumerBookingId != null) {
                consumerBookingId = booking!!.consumerBookingId
            }
            if (booking != null && booking!!.comments != null) {
                commentsEdit!!.setText(booking!!.comments)
            }
        }
        // The bottom navigation is hidden while this screen is open; onBackClicked and
        // isBackEnabled show it again.
        if (getActivity() is MainActivity) {
            (getActivity() as MainActivity?)!!.setBottomNavigationVisible(false)
        }

        toolbarView!!.findViewById<TextView>(R.id.title).setText(this.getString(R.string.schedule_appointment))
        rewardGroup!!.setVisibility(View.GONE)
        // The reward header string is formatted with rewardPoints, which nothing in this class
        // changes from 0.
        rewardHeader!!.setText(getString(R.string.reward_points_header).format(rewardPoints))
        toolbarView!!.findViewById<ImageView>(R.id.back_button)
            .setOnClickListener(View.OnClickListener { v: View? ->
                onBackClicked(
                    v
                )
            })


        // Setup reward switch
        rewardSwitch!!.setOnCheckedChangeListener({ buttonView: CompoundButton?, isChecked: Boolean ->
            this.onRewardToggled(
                buttonView,
                isChecked
            )
        })

        // Show reward points
        rewardPointsText!!.setText(rewardPoints.toString())
        rewardValue!!.setText("0")

        // 4 matches the number of observers in requestData. A cached vehicle response is not
        // counted, so the dialog stays until fresh vehicle data arrives.
        loadListener = object : LoadListener {
            override fun onLoad(count: Int) {
                if (count == 4) {
                    // All data loaded
                    loadCount = 0
                    progressDialog!!.dismiss()
                }
            }
        }
        // Initialize spinner data
        setupSpinners()
        // setupSpinners has to run first, since it creates the lists that the observers started
        // here clear and fill.
        requestData()
        // Handle submit
        submitButton!!.setOnClickListener({ v: View? -> onSubmitClicked(v) })

        // The calendar, time picker and time spinner stay hidden until onItemSelected finds both a
        // booking type and a location chosen.
        setVisible(calendarGroup!!, false)
        setVisible(timePicker!!, false)
        setVisible(spinnerTime!!, false)
        setVisible(slotLabel!!, false)
        setVisible(slotTimeText!!, false)

        // Picking a time on the custom picker only re-evaluates whether submit is allowed.
        timePicker!!.onItemClick = { selectedTime: TimeModel ->
            val enabled = submitButtonEnabled
            submitButton!!.setEnabled(enabled)
        }
        // Setup calendar
        calendarView!!.onPageChange { month: Int ->
            setVisible(calendarLoadingGroup!!, true)
            // The month comes from the calendar page and is compared with Calendar.MONTH, so it is
            // 0-based. The loading overlay shown just above is hidden again in loadAvailableDays.
            loadAvailableDays(month)
        }
        // The earliest date is the first day of the current month, so the user cannot page back to
        // earlier months.
        calendarView!!.setMinimumDate(
            Calendar.getInstance().apply {
            this.set(Calendar.DAY_OF_MONTH, 1)
        })
    }

    /**
     * Shows the progress dialog and starts four requests. Each observer is tied to
     * viewLifecycleOwner, so results stop arriving once the view is destroyed.
     */
    private fun requestData() {
        progressDialog!!.show()

        val typesData = bookingViewModel?.fetchBookingTypes(
            BookingTypeRequest(sessionStore.getToken(true))
        )
        // The observers can fire in any order, which is why loadCount is shared rather than tied
        // to one request.
        typesData?.observe(this.viewLifecycleOwner, androidx.lifecycle.Observer { typeResponse ->
            this.populateBookingTypes(typeResponse)
            loadCount++
            loadListener!!.onLoad(loadCount) // Notify listener about this call
        })

        val serviceTypeData =
            bookingViewModel?.fetchServiceTypes(CommonRequest(sessionStore.getToken(true)))
        serviceTypeData?.observe(
            this.viewLifecycleOwner,
            androidx.lifecycle.Observer { typeResponse ->
                this.setServiceTypes(
                    typeResponse
                )
                loadCount++
                loadListener!!.onLoad(loadCount) // Notify listener about this call
            })

        // The location request needs the dealer id from MainActivity's login response, so this
        // cast requires a MainActivity host.
        val locationData = bookingViewModel?.fetchBookingLocations(
            BookingLocationRequest(
                sessionStore.getToken(true),
                (getActivity() as MainActivity).getLoginResponse()?.dealerId
            )
        )
        locationData?.observe(
            this.viewLifecycleOwner,
            androidx.lifecycle.Observer { typeResponse ->
                this.populateBookingLocations(
                    typeResponse
                )
                loadCount++
                loadListener!!.onLoad(loadCount) // Notify listener about this call
            })

        val vehicleData = vehicleViewModel?.loadVehicles(
            VehiclesRequest(
                sessionStore.getToken(true),
                sessionStore.getDecryptedEmail()
            )
        )
        vehicleData?.observe(
            this.viewLifecycleOwner,
            androidx.lifecycle.Observer { response ->
                if (response.isCacheData) return@Observer
                this.setVehicles(response.vehicles)
                loadCount++
                loadListener!!.onLoad(loadCount) // Notify listener about this call
            })
    }

    /**
     * Creates every list, wires the spinners and the day-click listener, sets the start date, and
     * installs the time adapter holding only the hint. It must run before any populate method.
     */
    fun setupSpinners() {
        // Init lists
        bookingTypes = ArrayList()
        bookingLocations = ArrayList()
        bookingTimes = ArrayList()
        vehicles = ArrayList()
        serviceTypes = ArrayList()
        bookingTypeDescriptions = ArrayList()
        locationDescriptions = ArrayList()

        timeDescriptions = ArrayList()
        vehicleDescriptions = ArrayList()
        serviceDescriptions = ArrayList()

        // All five spinners report to onItemSelected on this fragment.
        spinnerBookingType!!.setOnItemSelectedListener(this)
        spinnerLocation!!.setOnItemSelectedListener(this)
        spinnerTime!!.setOnItemSelectedListener(this)
        spinnerVehicle!!.setOnItemSelectedListener(this)
        spinnerService!!.setOnItemSelectedListener(this)

        // Autofill
        val calendar = Calendar.getInstance()
        // The calendar starts on the booking's appointment date when it can be parsed, and on
        // today otherwise.
        if (booking != null && booking!!.appointment != null) {
            val d = booking!!.appointment!!.parseDate()
            if (d != null) calendar.setTime(d)
        }
        selectedDay = calendar.get(Calendar.DAY_OF_MONTH)
        // +1 converts Calendar's 0-based month to the 1-based month used in requests (for example,
        // Calendar.MONTH 2 becomes 3).
        selectedMonth = calendar.get(Calendar.MONTH) + 1
        selectedYear = calendar.get(Calendar.YEAR)
        calendarView!!.setDate(calendar)

        // A day is taken only if it lies in the month of the visible page; the date is then stored
        // and the time slots are loaded for it.
        calendarView!!.setOnDayClickListener(object : OnDayClickListener { override fun onDayClick(eventDay: EventDay) {
            // The calendar library sets isEnabled on the days it holds as disabled, so only the
            // other days count as picked.
            if (!eventDay.isEnabled) {
                // Prevent selecting days from previous/next month
                if (eventDay.calendar.isSameField(
                        calendarView!!.currentPageDate,
                        Calendar.MONTH
                    )
                ) {
                    selectedDay = eventDay.calendar.get(Calendar.DAY_OF_MONTH)
                    selectedMonth = eventDay.calendar.get(Calendar.MONTH) + 1
                    selectedYear = eventDay.calendar.get(Calendar.YEAR)
                    loadTimeSlots()
                }
            }
        } })

        // The time list starts with just the hint, so the time spinner has a position 0 before any
        // slots are fetched.
        timeDescriptions!!.clear()
        bookingTimes!!.clear()

        // Add default hint
        val hint = getString(R.string.care_time_hint)
        bookingTimes!!.add(BookingTimeResponse(hint))
        timeDescriptions!!.add(bookingTimes!!.get(0).time)

        // HintArrayAdapter dereferences the context with !!, so this needs the fragment to be
        // attached.
        timeAdapter = HintArrayAdapter(context, timeDescriptions!!)
        timeAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerTime!!.setAdapter(timeAdapter)
    }

    /**
     * Shows the bottom navigation again before popping this fragment off the activity's back
     * stack.
     */
    private fun onBackClicked(view: View?) {
        if (getActivity() is MainActivity) {
            (getActivity() as MainActivity?)!!.setBottomNavigationVisible(true)
        }
        activity?.supportFragmentManager?.popBackStack()
    }

    /**
     * Animates the reward group in or out over 100 ms. When it is shown, the scroll waits 120 ms
     * so it runs after the layout change.
     */
    private fun onRewardToggled(buttonView: CompoundButton?, isChecked: Boolean) {
        val transition = AutoTransition()
        transition.setDuration(100)
        TransitionManager.beginDelayedTransition(rootConstraintLayout!!, transition)
        setVisible(rewardGroup!!, isChecked)
        if (isChecked) {
            scrollView!!.postDelayed({ scrollRewardIntoView() }, 120)
        }
    }

    /**
     * The listener runs only after available days arrive. onItemSelected passes loadTimeSlots so
     * the slots load after the calendar is marked.
     */
    private fun loadAvailableDays(month: Int, listener: () -> Unit = {}) {
        val calendar = Calendar.getInstance()
        // The day sent is the first day to check. For the current month it is today (for example,
        // 17); for an earlier month in the same or an earlier year, the whole page is disabled and
        // nothing is requested; otherwise it is 1.
        val day = if (month == calendar.get(Calendar.MONTH)) {
            calendar.get(Calendar.DAY_OF_MONTH)
        } else if (month < calendar.get(Calendar.MONTH) && calendarView!!.currentPageDate.get(Calendar.YEAR) <= calendar.get(Calendar.YEAR)) {
            calendarView!!.disableAllDaysInPage()
            setVisible(calendarLoadingGroup!!, false)
            return
        } else {
            1
        }

        // The location id is taken from the current location spinner position, and the month is
        // sent 1-based (month + 1).
        if (!bookingLocations.isNullOrEmpty()) {
            val data = bookingViewModel?.fetchBookingDays(
                GetBookingDaysRequest(
                    sessionStore.getToken(true),
                    bookingLocations!![spinnerLocation!!.selectedItemPosition].bookingLocationId,
                    day,
                    month + 1,
                    calendarView!!.currentPageDate.get(Calendar.YEAR)
                )
            )

            // The last selected date is passed to disableUnavailableDays along with the server
            // result, and only then does the listener run.
            data?.observe(this.viewLifecycleOwner, Observer { a ->
                setVisible(calendarLoadingGroup!!, false)
                val selectedDate = calendarView!!.selectedDates.lastOrNull()
                calendarView!!.disableUnavailableDays(a, selectedDate)
                listener()
            })
        }
    }

    private fun scrollRewardIntoView() {
        scrollView!!.fullScroll(130)
    }

    /**
     * Shows the slot progress in place of the time spinner. The request is sent only when both a
     * booking type and a location are chosen (position > 0).
     */
    private fun loadTimeSlots() {
        timePicker!!.setLoading(true)
        setVisibleOrInvisible(spinnerTime!!, false)
        setVisibleOrInvisible(progressSlot!!, true)
        Log.d(
            tag,
            "day: " + selectedDay + "\tmonth: " + selectedMonth + "\tyear: " + selectedYear
        )
        if (spinnerBookingType!!.getSelectedItemPosition() > 0 && spinnerLocation!!.getSelectedItemPosition() > 0) {
            val data = bookingViewModel?.fetchBookingTimes(
                sessionStore.getToken(true).let {
                    BookingTimeRequest(
                        it,
                        bookingLocations!![spinnerLocation!!.getSelectedItemPosition()].bookingLocationId,
                        selectedDay,
                        selectedMonth,
                        selectedYear
                    )
                }
            )
            data?.observe(this.viewLifecycleOwner, Observer { a ->
                this.populateBookingTimes(a)
            })
        }
    }

    /**
     * A spinner adapter whose first row acts as a hint: it is grayed in the dropdown and cannot be
     * picked there.
     */
    class HintArrayAdapter(context: Context?, dataList: ArrayList<String>) :
        ArrayAdapter<String>(context!!, android.R.layout.simple_spinner_item, dataList) {
        private var data = dataList

        /**
         * getCount reads data, so swapping the list here changes the row count. In this fragment
         * it is always given the same timeDescriptions list the adapter was built with.
         */
        fun updateData(newData: ArrayList<String>) {
            this.data = newData
            notifyDataSetChanged()
        }

        /**
         * The row at position 0 is gray and every other row black; the color is set on every call
         * because convertView rows are reused.
         */
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getDropDownView(position, convertView, parent)
            val tv = view as TextView
            // Gray hint in dropdown view
            if (position == 0) {
                tv.setTextColor(Color.GRAY)
            } else {
                tv.setTextColor(Color.BLACK)
            }
            return view
        }

        override fun getCount(): Int {
            return data.size
        }

        /**
         * Returning false for position 0 stops the dropdown from letting the user pick the hint
         * row.
         */
        override fun isEnabled(position: Int): Boolean {
            // Disable hint
            return position != 0
        }
    }

    /**
     * Handles every spinner and the service multi-select. It grays the hint, updates the submit
     * button and, unless the time spinner fired, re-lays out the calendar section and reloads days
     * and slots.
     */
    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
        // When the hint is selected, the selected view (child 0) is grayed to match the dropdown.
        if (adapterView != null && adapterView.getSelectedItemPosition() == 0) {
            val selectedView = adapterView.getChildAt(0)
            val textView = selectedView as? TextView
            textView?.setTextColor(Color.GRAY)
        }
        Log.d(tag, "onItemSelected")

        // The calendar section is shown only when both a booking type and a location are chosen.
        val newValue =
            spinnerBookingType!!.getSelectedItemPosition() != 0 && spinnerLocation!!.getSelectedItemPosition() != 0
        submitButton!!.setEnabled(this.submitButtonEnabled)
        // Selecting a time slot does not reload the calendar
        if (adapterView == null || spinnerTime!!.getId() != adapterView.getId()) {
            setVisible(calendarLoadingGroup!!, false)
            val transition = AutoTransition()
            transition.setDuration(100)
            TransitionManager.beginDelayedTransition(rootConstraintLayout!!, transition)
            setVisible(calendarGroup!!, newValue)
            setVisible(spinnerTime!!, newValue)
            setVisible(slotLabel!!, newValue)
            setVisible(slotTimeText!!, newValue)

            if (newValue) {
                setVisible(calendarLoadingGroup!!, true)
                // Days are loaded for the visible page's month, and the slots for the current
                // selectedDay follow once they arrive.
                loadAvailableDays(calendarView!!.currentPageDate.get(Calendar.MONTH)) {
                    loadTimeSlots()
                }
            }

            // The service multi-select is enabled and fully opaque only for a chosen booking type
            // whose isVehicleService is true; otherwise it is disabled and drawn at half alpha.
            if (
                spinnerBookingType!!.getSelectedItemPosition() > 0 &&
                bookingTypes?.get(spinnerBookingType!!.selectedItemPosition)?.isVehicleService == true
            ) {
                spinnerService!!.isEnabled = true
                spinnerService!!.setAlpha(1f)
            } else {
                spinnerService!!.isEnabled = false
                spinnerService!!.setAlpha(0.5f)
            }
        }
    }

    /**
     * Submit is allowed only when type, location, time and vehicle are all past their hints and,
     * for a vehicle service type, at least one service is selected. For example, with a vehicle
     * service type and the selection [false, false], it is false.
     */
    val submitButtonEnabled: Boolean
        get() {
            val aBoolean =
                this.spinnerBookingType!!.getSelectedItemPosition() > 0 && bookingTypes?.get(
                    spinnerBookingType!!.getSelectedItemPosition()
                )?.isVehicleService == true
            var serviceTypeSelected = true

            // A vehicle service needs at least one selected service type
            if (aBoolean) {
                val selectedServiceStr: BooleanArray? =
                    spinnerService!!.getSelectedItems()
                serviceTypeSelected =
                    selectedServiceStr != null && selectedServiceStr.filter { a -> a }
                        .isNotEmpty()
            }

            return !(spinnerBookingType!!.getSelectedItemPosition() == 0 ||
                    spinnerLocation!!.getSelectedItemPosition() == 0 ||
                    spinnerTime!!.getSelectedItemPosition() == 0 ||
                    spinnerVehicle!!.getSelectedItemPosition() == 0 ||
                    !serviceTypeSelected)
        }

    /**
     * Grays the hint when nothing is selected. Unlike onItemSelected, it assumes the adapter view
     * is not null and that child 0 is a TextView.
     */
    override fun onNothingSelected(adapterView: AdapterView<*>?) {
        if (adapterView!!.getSelectedItemPosition() == 0) {
            val selectedView = adapterView.getChildAt(0)
            (selectedView as TextView).setTextColor(Color.GRAY)
        }
    }

    /**
     * Builds the save request from the current spinner positions and selected date, then opens the
     * success screen when the server reports success.
     */
    private fun onSubmitClicked(view: View?) {
        progressDialog?.show()

        // Collect user-selected time
        val times = this.bookingTimes
        val selTime = spinnerTime!!.getSelectedItemPosition()
        // This is the raw slot string from bookingTimes, not the localized text, so parseHours and
        // parseMinutes get the server's format.
        val time = times!![selTime].time

        // Collect selected service type IDs
        var serviceTypeIds: java.util.ArrayList<Int>? = null
        val selectedItems: BooleanArray? =
            spinnerService?.getSelectedItems()
        if (selectedItems != null) {
            var index = 0
            for (isSelected in selectedItems) {
                if (isSelected) {
                    // The id list is created on the first selected service. With no service
                    // selected, serviceTypeIds stays null and null is sent.
                    val ids = serviceTypeIds ?: java.util.ArrayList<Int>().also { serviceTypeIds = it }
                    // Selection index i maps to serviceTypes[i] because that list has no hint
                    // entry; for example, [false, true, true] collects the ids of entries 1 and 2.
                    this.serviceTypes?.get(index)?.serviceElementTypeId?.toInt()
                        ?.let { ids.add(it) }
                }
                index++
            }
        }
        // Prepare booking request
        val data = bookingViewModel?.saveBooking(
            SaveBookingRequest(
                sessionStore.getToken(true),
                vehicles!![spinnerVehicle!!.getSelectedItemPosition()].consumerVehicleId,
                bookingLocations!![spinnerLocation!!.getSelectedItemPosition()].bookingLocationId,
                bookingTypes!![spinnerBookingType!!.getSelectedItemPosition()].bookingTypeId,
                selectedYear,
                selectedMonth,
                selectedDay,
                time.parseHours(),
                time.parseMinutes(),
                commentsEdit!!.text?.trim().toString(),
                consumerBookingId,
                serviceTypeIds
            )
        )
        // The progress dialog is dismissed whatever the result, but navigation happens only when
        // success is true.
        data?.observe(this.viewLifecycleOwner, Observer { a ->
            progressDialog?.dismiss()
            if (a.success) {
                // The appointments list and the dashboard reload their bookings on this signal.
                ViewModelProvider(requireActivity()).get(AccountViewModel::class.java).bookingsUpdated().postValue(true)
                // Show success screen
                val successFragment = SuccessFragment()
                // Going back from the success screen opens AppointmentsFragment through
                // MainActivity instead of returning here.
                successFragment.backPressAction = { hostActivity: Activity? ->
                    (hostActivity as? MainActivity)?.showFragment(AppointmentsFragment(), true, true)
                }
                val args = bundleOf(
                    IntentKeys.titleKey to getString(R.string.appointment_schedule_title),
                    IntentKeys.descriptionKey to getString(R.string.appointment_schedule_message),
                    "button_text" to getString(R.string.done)
                )
                successFragment.setArguments(args)
                // The success fragment is shown only when the host is a MainActivity.
                if (getActivity() is MainActivity) {
                    (getActivity() as MainActivity?)!!.showFragment(successFragment, true)
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        Log.d(tag, "onResume")
    }

    override fun onStop() {
        Log.d(tag, "onStop")
        super.onStop()
    }


    /**
     * Maps layout ids to views found in the current view; onDestroyView clears it.
     */
    val viewCache10 = mutableMapOf<Int, View?>()
    /**
     * A hit is returned from the map. On a miss the view is looked up and cached only if found, so
     * a null result (view not created yet, or id absent) is tried again on the next call.
     */
    fun findCachedView(resId: Int): View? {
        return viewCache10[resId] ?: run {
            view?.findViewById<View>(resId)?.also {
                viewCache10[resId] = it
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_schedule_appointment,
            container, false)
    }

    /**
     * The cache is cleared with the view, so a recreated layout does not hand back views from the
     * destroyed one.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun clearViewCache() {
        viewCache10.clear()
    }

    override fun isOverlayToolbar(): kotlin.Boolean {
        return false
    }

    /**
     * Shows the bottom navigation again before allowing back, like onBackClicked.
     */
    override fun isBackEnabled(): kotlin.Boolean {
        if (getActivity() is MainActivity) {
            (getActivity() as MainActivity?)!!.setBottomNavigationVisible(true)
        }
        return true
    }

    /**
     * Adds nothing to the base behavior; it only calls super.showError.
     */
    override fun showError(message: kotlin.String) {
        super.showError(message)
    }
}
