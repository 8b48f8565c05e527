/*
 * Drives the dashboard home screen. It inflates five cards into a container, builds the view
 * models and wires every click, then starts refreshData once the view is attached. refreshData
 * asks for the profile, points, bookings and vehicles. When the vehicle list differs from the one
 * held, populateVehicles fills the pager and picks the selected vehicle. loadVehicle then fetches
 * that vehicle's full detail into the shared vehicles list. The fragment shares that list, the
 * pending index and the selected vehicle with the host MainActivity. Views are looked up through a
 * per-view cache that onDestroyView empties.
 */
package com.octo.mbcd.consumer.ui.fragment.dashboard

import android.os.Bundle
import android.os.Parcel
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayoutMediator
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.BookingsRequest
import com.octo.mbcd.consumer.api.requestobject.CommonRequest
import com.octo.mbcd.consumer.api.requestobject.ProfileRequest
import com.octo.mbcd.consumer.api.requestobject.UpdateVehicleServiceRecordsRequest
import com.octo.mbcd.consumer.api.requestobject.VehiclesRequest
import com.octo.mbcd.consumer.model.Booking
import com.octo.mbcd.consumer.model.Vehicle
import com.octo.mbcd.consumer.model.VehicleResponse
import com.octo.mbcd.consumer.model.VehicleServiceRecordsItem
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.fragment.appointments.AppointmentDetailFragment
import com.octo.mbcd.consumer.ui.fragment.appointments.AppointmentsFragment
import com.octo.mbcd.consumer.ui.fragment.appointments.ScheduleAppointmentFragment
import com.octo.mbcd.consumer.ui.fragment.diagnostic.DiagnosticErrorFragment
import com.octo.mbcd.consumer.ui.fragment.garage.GarageFragment
import com.octo.mbcd.consumer.ui.fragment.profile.DealerFragment
import com.octo.mbcd.consumer.ui.fragment.profile.ProfileFragment
import com.octo.mbcd.consumer.ui.fragment.rewards.HistoryFragment
import com.octo.mbcd.consumer.ui.fragment.rewards.RewardsFragment
import com.octo.mbcd.consumer.ui.view.HomeToolbar
import com.octo.mbcd.consumer.ui.view.NoPaddingTextView
import com.octo.mbcd.consumer.ui.view.RewardsCardView
import app.adapters.VehiclePagerAdapter
import app.attrs.ResourceIds
import app.datetime.observeOnce
import app.datetime.parseDate as toDate
import app.datetime.toDisplayTime
import app.ui.displayIf
import app.ui.showIf
import app.fragment.NotificationFragment
import app.servicedialog.AccountViewModel
import app.info.BonusInfoDialog
import viewmodel.BookingCareViewModel
import viewmodel.ProfileViewModel
import viewmodel.RewardsViewModel
import viewmodel.VehicleDetailViewModel
import viewmodel.VehiclesViewModel
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DashBoardFragment : BaseFragment() {

    /**
     * Instance of Tag.
     */
    private val tag: String = DashBoardFragment::class.java.simpleName


    /**
     * Instance of VehicleDetailViewModel.
     */
    var serviceRecordsViewModel: VehicleDetailViewModel? = null
        private set

    /**
     * Instance of BookingCareViewModel.
     */
    var bookingsViewModel: BookingCareViewModel? = null
        private set
    /**
     * Created in onViewCreated and read only by refreshData, which observes the profile it
     * returns.
     */
    private var profileViewModel: ProfileViewModel? = null
    /**
     * Created in onViewCreated; refreshData drops its old points observers and fetches points
     * through it.
     */
    private var pointsViewModel: RewardsViewModel? = null

    /**
     * Instance of AccountViewModel.
     */
    var sharedViewModel: AccountViewModel? = null
        private set


    /**
     * Instance of VehiclePagerAdapter.
     */
    var vehiclePagerAdapter: VehiclePagerAdapter? = null
        private set

    /**
     * Latch counted down when an error is shown.
     */
    var pendingLatch: CountDownLatch? = null
        private set

    /**
     * Placeholder view for vehicle card.
     */
    var vehicleCardPlaceholder: View? = null
        private set

    /**
     * Dashboard pager view.
     */
    var dashboardPagerView: View? = null
        private set
    /**
     * The three card views below are inflated by inflateCards and stay null until onViewCreated
     * has run it. All click wiring reads them through safe calls.
     */
    private var rewardsCardView: View? = null
    private var appointmentsCardView: View? = null
    private var manageCardView: View? = null

    /**
     * Starts at -1 and is set only in populateVehicles. onPageSelected compares against it so that
     * the page populateVehicles has just loaded is not fetched a second time.
     */
    var selectedPage = -1

    /**
     * Instance of VehiclesViewModel.
     */
    var vehiclesViewModel: VehiclesViewModel? = null
        private set

    private var isStarted = false

    /**
     * Size limit in bytes for the saved state. A bundle that serializes larger than 1024 bytes is
     * emptied in onSaveInstanceState.
     */
    private val maxStateSize = 1024 * 1

    /**
     * Callback that handles pager page changes.
     * It loads the selected vehicle, updates the pending vehicle index in the
     * host activity and manages swipe refresh state.
     */
    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        // Each page selection stops any running refresh indicator. A page other than selectedPage
        // is loaded, and the host activity is told the new index so it can restore the same
        // vehicle later.
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            findViewCached(R.id.swipe_refresh)?.let { swipeRefreshLayout ->
                (swipeRefreshLayout as SwipeRefreshLayout).setRefreshing(false)
            }

            if (position != selectedPage) {
                loadVehicle(position)
            }
            val mainActivity = activity as? MainActivity
            if (mainActivity != null) {
                mainActivity.setPendingIndex(position)
            }
        }

        // Pull-to-refresh is enabled only while the pager is idle. A horizontal swipe in progress
        // therefore cannot also start a vertical refresh gesture.
        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)
            findViewCached(R.id.swipe_refresh)?.let { swipeRefreshLayout ->
                (swipeRefreshLayout as SwipeRefreshLayout).setEnabled(state == ViewPager2.SCROLL_STATE_IDLE)
            }
        }
    }

    /**
     * A no-op until onViewCreated replaces it. addBookingViews attaches it to each booking row, so
     * rows built before that would do nothing when tapped.
     */
    private var onBookingClick: (Booking) -> Unit = {}

    /**
     * The list the pager shows, indexed by pager position. refreshData replaces it only when
     * checkVehiclesChanged reports a change. loadVehicle mutates its elements in place with
     * fetched detail.
     */
    var vehicles: List<Vehicle>? = ArrayList()


    /**
     * Resets the ignition prompt flag every time the dashboard comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        DiagnosticErrorFragment.setIgnitionPromptShown(false)
        Log.d(tag, "onResume")
    }

    /**
     * Measures a bundle by writing it into a pooled Parcel and reading the byte count. The finally
     * block returns the parcel to the pool even when writeBundle throws.
     */
    private fun bundleSize(bundle: Bundle): Long {
        val parcel = Parcel.obtain()
        return try {
            parcel.writeBundle(bundle)
            parcel.dataSize().toLong()
        } finally {
            parcel.recycle()
        }
    }

    /**
     * Runs after super has written its state. If the total is over maxStateSize, everything is
     * cleared, not just the large entries. For example, 1500 bytes leads to an empty bundle, while
     * 800 bytes is kept as is.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (bundleSize(outState) > maxStateSize) {
            outState.clear()
        }
    }

    override fun onStop() {
        isStarted = false
        Log.d(tag, "onStop")
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run first, because every listener below looks up buttons inside the card views it
        // creates. Without it, those safe calls would silently attach nothing.
        inflateCards()
        // Each view model gets its own ApiRepository, the shared router and this fragment. The
        // fragment's showError is overridden below to stop the refresh indicator.
        vehiclesViewModel = VehiclesViewModel(
            ApiRepository(ApiService.Factory.create()),
            router,
            this
        )
        profileViewModel = ProfileViewModel(
            ApiRepository(ApiService.Factory.create()),
            router,
            this
        )

        bookingsViewModel = BookingCareViewModel(
            ApiRepository(ApiService.Factory.create()),
            router,
            this
        )

        pointsViewModel = RewardsViewModel(
            ApiRepository(ApiService.Factory.create()),
            router,
            this
        )

        // Unlike the others, this view model also receives the view lifecycle owner.
        serviceRecordsViewModel =
            VehicleDetailViewModel(
                ApiRepository(ApiService.Factory.create()),
                router,
                this, viewLifecycleOwner
            )

        // Scoped to the activity, so other screens reach the same instance and can post the
        // refresh and bookings events observed below.
        sharedViewModel = ViewModelProvider(requireActivity())
            .get(AccountViewModel::class.java)


        (findViewCached(R.id.home_toolbar) as HomeToolbar).setOnProfileClick {
            (activity as? MainActivity)?.showFragment(ProfileFragment(), true, true)
        }
        (findViewCached(R.id.home_toolbar) as HomeToolbar?)?.setOnNotificationClick {
            NotificationFragment().show(parentFragmentManager, "notification")
        }
        (activity as? MainActivity)?.setDashboardActive(true)

        // Checks the appointments item in the bottom navigation before opening the detail, so the
        // menu matches the screen. The booking travels under the "appointment" key.
        onBookingClick = { booking ->
            ((activity as MainActivity).findCachedView(R.id.bn_menu) as BottomNavigationView).menu.findItem(R.id.appointments_menu).isChecked =
                true
            (activity as? MainActivity)?.showFragment(
                AppointmentDetailFragment().apply {
                    arguments = bundleOf("appointment" to booking)
                }, true
            )
        }
        vehiclePagerAdapter = VehiclePagerAdapter(this)

        dashboardPagerView?.findViewById<ViewPager2?>(R.id.vehicle_pager)
            ?.setAdapter(vehiclePagerAdapter)

        // Keeps up to 999 pages on each side of the current one alive. Vehicle pages are then not
        // rebuilt as the user swipes between them.
        dashboardPagerView?.findViewById<ViewPager2?>(R.id.vehicle_pager)?.offscreenPageLimit = (999)

        // The add-vehicle button exists only on the placeholder card, which stays visible until
        // populateVehicles finds at least one vehicle.
        vehicleCardPlaceholder?.findViewById<Button?>(R.id.add_vehicle_button)?.setOnClickListener {
            (requireActivity() as MainActivity).openAddVehicle()
        }

        manageCardView?.findViewById<Button?>(R.id.dealer_button)
            ?.setOnClickListener {
                (activity as? MainActivity)?.showFragment(DealerFragment().apply {
                    arguments = bundleOf(BaseFragment.argumentKey to false)
                }, true)
            }

        manageCardView?.findViewById<Button?>(R.id.garage_button)
            ?.setOnClickListener {
                (activity as? MainActivity)?.showFragment(GarageFragment(), true)
            }
        // Each rewards action first checks the rewards item in the bottom navigation and then
        // opens the matching screen. The info action is the exception: it only shows a dialog.
        rewardsCardView?.findViewById<RewardsCardView?>(R.id.rewards_card)
            ?.setSeeMoreClick {
                ((activity as MainActivity).findCachedView(R.id.bn_menu) as BottomNavigationView).menu.findItem(
                    R.id.rewards_menu
                ).isChecked = true
                (activity as? MainActivity)?.showFragment(
                    RewardsFragment(), true
                )
            }

        rewardsCardView?.findViewById<RewardsCardView?>(R.id.rewards_card)
            ?.setInfoClick {

                (BonusInfoDialog()).show(parentFragmentManager)
            }
        rewardsCardView?.findViewById<RewardsCardView?>(R.id.rewards_card)
            ?.setHistoryClick {

                ((activity as MainActivity).findCachedView(R.id.bn_menu) as BottomNavigationView).menu.findItem(R.id.rewards_menu).isChecked =
                    true
                (activity as? MainActivity)?.showFragment(HistoryFragment(), true)
            }
        // Pull-to-refresh reruns the full refreshData, not just the current vehicle.
        findViewCached(R.id.swipe_refresh)?.let { swipeRefreshLayout ->
            (swipeRefreshLayout as SwipeRefreshLayout).setOnRefreshListener {

                refreshData()
            }
        }

        // Dispatching waits until the view is attached, so the refresh indicator can show before
        // the first load; the view's scope drops the load when the view is gone by then.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            findViewCached(R.id.swipe_refresh)?.let { swipeRefreshLayout ->
                (swipeRefreshLayout as SwipeRefreshLayout).setRefreshing(true)
            }
            refreshData()
        }
        // This observer is tied to the view's lifecycle, so a dashboard that another screen has
        // replaced handles the event once its view is back. The event is reset to null after
        // handling so the same trigger is not processed twice.
        sharedViewModel?.getRefreshEvent()?.observe(viewLifecycleOwner) { triggered ->

            if (triggered != null) {
                refreshData()
                sharedViewModel?.getRefreshEvent()?.postValue(null)

            }
        }

        // Fetches only the bookings again and redraws the appointments card. Profile, points and
        // vehicles are left as they are.
        sharedViewModel?.getBookingsEvent()?.observe(viewLifecycleOwner) { triggered ->

            if (triggered != null) {
                bookingsViewModel?.fetchBookings(BookingsRequest(sessionStore.getToken()), viewLifecycleOwner, sessionStore.getEmail())?.observe(viewLifecycleOwner) { response ->
                    showAppointments(response)
                }
            }
        }
    }

    /**
     * Sets the maximum on the rewards card first and then the points value.
     */
    fun showPoints(points: Int, maxPoints: Int) {

        rewardsCardView?.findViewById<RewardsCardView>(R.id.rewards_card)
            ?.setMax(maxPoints)
        rewardsCardView?.findViewById<RewardsCardView?>(R.id.rewards_card)
            ?.setPoints(points)
    }


    /**
     * Inflates without attaching to the container. The cards are added later by inflateCards from
     * onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return inflater
            .inflate(
                R.layout.fragment_dashboard, container,
                false
            )
    }

    /**
     * Populates the dashboard with vehicles and initializes the pager UI.
     *
     * Flow:
     *  - Hide placeholder if the vehicle list is not empty.
     *  - Submit vehicles to VehiclePagerAdapter and attach the tabs.
     *  - Observe the selected vehicle from the local database once.
     *  - Map the selected vehicle ID to an adapter position.
     *  - Update ViewPager to display the selected vehicle and load it.
     */
    fun populateVehicles() {

        // The block runs whenever the list is non-null. An empty list skips the adapter update but
        // still reaches the selected-vehicle lookup below.
        vehicles?.let { list ->

            // Hide placeholder UI when data exists
            if (!vehicles.isNullOrEmpty()) {
                vehicleCardPlaceholder?.setVisibility(View.GONE)

                // Submit vehicle list to adapter
                vehiclePagerAdapter?.setVehicles(list.toMutableList())

                // Attach TabLayout to ViewPager2
                dashboardPagerView?.let { dashboardView ->
                    TabLayoutMediator(
                        dashboardView.findViewById(R.id.vehicle_tabs),
                        dashboardView.findViewById(R.id.vehicle_pager)
                    ) { tab, _ ->
                        tab.view.isClickable = false
                    }.attach()
                }

                // The adapter has already been handed the new list. This notify makes the pager
                // rebind every page after the tabs are attached.
                vehiclePagerAdapter?.notifyDataSetChanged()
            }

            // Observe the currently selected vehicle from the database once
            vehiclesViewModel?.getSelectedVehicle(sessionStore.getEmail())?.let { vehicleLiveData ->

                vehicleLiveData.observeOnce(viewLifecycleOwner) { selectedVehicle ->

                    // Resolve selected vehicle ID
                    var selectedVehicleId = vehicles?.getOrNull((activity as MainActivity).getSelectedVehicleIndex())?.consumerVehicleId ?: -1


                    // The selection stored in the database wins over the activity's index. For
                    // example, with ids [10, 20, 30] and activity index 1, the id is 20. If the
                    // stored selection is 30, the id becomes 30 and the pending index becomes 2.
                    // An id that is not in the list gives a pending index of -1.
                    if (selectedVehicle != null) {
                        selectedVehicleId = selectedVehicle.vehicleId
                        (activity as? MainActivity)?.setPendingIndex(list.indexOfFirst { it.consumerVehicleId == selectedVehicle.vehicleId })
                    }


                    // The pager's current item is the fallback page when the selected id is not
                    // found in the adapter list.
                    dashboardPagerView?.let { view ->
                        selectedPage =
                            view.findViewById<ViewPager2>(R.id.vehicle_pager).currentItem
                    }


                    // When the id is missing (safePosition -1), the pager stays where it is. The
                    // vehicle at the current item is still loaded.
                    vehiclePagerAdapter?.getVehicles()?.let { adapterList ->

                        val safePosition =
                            adapterList.indexOfFirst { it.consumerVehicleId == selectedVehicleId }

                        // Synchronize ViewPager with selected vehicle
                        if (safePosition != -1) {
                            selectedPage = safePosition
                            dashboardPagerView?.let { view ->
                                view.findViewById<ViewPager2>(R.id.vehicle_pager)
                                    ?.setCurrentItem(selectedPage, false)

                            }
                        }
                        loadVehicle(selectedPage)
                    }
                    // Unregistering before registering leaves exactly one registration, however
                    // often populateVehicles runs.
                    dashboardPagerView?.findViewById<ViewPager2>(R.id.vehicle_pager)
                        ?.unregisterOnPageChangeCallback(pageChangeCallback)

                    dashboardPagerView?.findViewById<ViewPager2>(R.id.vehicle_pager)
                        ?.registerOnPageChangeCallback(pageChangeCallback)
                }
            }
        }
    }


    /**
     * Clears the cache so that lookups after the view is recreated do not return views from the
     * destroyed hierarchy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Returns whether the held list should be replaced. onUpdate is called only when the result is
     * true. A null response returns false. Cache data always counts as changed. A fresh response
     * must carry a non-null vehicles list, since it is dereferenced with !!. For example, cached
     * ids [1, 2] against response [2, 3] is changed because 1 is missing; [1, 2] against [2, 1] is
     * unchanged.
     */
    fun checkVehiclesChanged(
        response: VehicleResponse?,
        cached: List<Vehicle>?,
        onUpdate: (Boolean) -> Unit
    ): Boolean {

        if (response == null) return false

        val hasChanged = if (!response.isCacheData) {
            val responseSize = response.vehicles!!.size
            val cachedList = cached

            if (cachedList == null || responseSize != cachedList.size) {
                true
            } else {
                val cachedIds =
                    cachedList.map { it.consumerVehicleId }
                val responseIds =
                    response.vehicles!!.map { it.consumerVehicleId }
                // Only ids missing from the response are checked. Sizes are already equal at this
                // point, so a new id would also push out one of the cached ids.
                cachedIds.any { id -> id !in responseIds }
            }
        } else {
            true
        }

        if (hasChanged) {
            onUpdate(!response.isCacheData)
        }

        return hasChanged
    }

    /**
     * Checks whether a vehicle's data may be taken as cached.
     *
     * Returns `false` only when the services, the detail and the health conditions
     * are all present and none of them (first service, detail, first condition)
     * is marked as cached; otherwise returns `true`.
     *
     * @param vehicle The vehicle to check (nullable)
     */
    fun isVehicleCached(vehicle: Vehicle?): Boolean {

        // Stays true unless all three nested checks pass. An empty services or conditions list
        // gives a null firstOrNull, which counts as not cached. So vehicle.services = [] with
        // detail and conditions present that are not cached returns false.
        var isCached = true

        if (vehicle?.services != null) {

            val isServicesCached = vehicle.services?.firstOrNull()?.isCached == true

            if (!isServicesCached && vehicle.detail != null) {

                val isDetailCached = vehicle.detail?.isCacheData == true

                if (!isDetailCached && vehicle.conditions != null) {

                    val isConditionsCached = vehicle.conditions?.firstOrNull()?.isCached == true

                    if (!isConditionsCached) {
                        isCached = false
                    }
                }
            }
        }

        return isCached
    }

    /**
     * Without forceLoad, detail is fetched only when the vehicle at position counts as cached. A
     * null vehicle or fully fresh data just stops the indicator. position must be a valid index
     * into vehicles, because get throws otherwise. onLoaded receives the fetched result, or null.
     */
    fun loadVehicle(
        position: Int,
        forceLoad: Boolean = false,
        onLoaded: ((Vehicle?) -> Unit)? = null
    ) {

        if (!forceLoad) {
            if (vehicles?.get(position) == null ||
                !(isVehicleCached(vehicles?.get(position)))
            ) {
                findViewCached(R.id.swipe_refresh)?.let { swipeRefreshLayout ->
                    (swipeRefreshLayout as SwipeRefreshLayout).setRefreshing(false)
                }
                return
            }
        }


        findViewCached(R.id.swipe_refresh)?.let { swipeRefreshLayout ->
            (swipeRefreshLayout as SwipeRefreshLayout).setRefreshing(true)
        }


        // onLoaded is called before any check, so callers also hear about null results and
        // mismatched replies.
        vehicles?.get(position)?.let { vehicle ->
            serviceRecordsViewModel?.getCompleteDetail(
                sessionStore.getToken(),
                vehicle.consumerVehicleId,
                sessionStore.getEmail()
            )?.let { vehicleDetailLiveData ->

                vehicleDetailLiveData.observeOnce(
                    viewLifecycleOwner
                )
                { detail ->

                    onLoaded?.invoke(detail)

                    if (detail != null) {

                        val currentVehicle = vehicle


                        // A non-null result must carry a non-null detail, since it is dereferenced
                        // with !!.
                        val detailVehicleId = detail.detail!!.consumerVehicleId

                        // Copies the data only when the reply belongs to the vehicle asked for.
                        // The list element is changed in place, and the adapter is then told to
                        // update that position.
                        if (detailVehicleId != null &&
                            currentVehicle.consumerVehicleId == detailVehicleId) {
                            currentVehicle.detail = detail.detail
                            currentVehicle.services = detail.services
                            currentVehicle.conditions = detail.conditions
                            currentVehicle.records = detail.records
                            vehiclePagerAdapter?.updateVehicles(
                                vehicles,
                                position
                            )
                        }
                    }


                    // Stops the indicator for every result, including null.
                    findViewCached(R.id.swipe_refresh)?.let { swipeRefreshLayout ->
                        (swipeRefreshLayout as SwipeRefreshLayout).setRefreshing(false)
                    }
                }
            }
        }
    }

    /**
     * Reloads the page on screen with forceLoad, so the cached-data check in loadVehicle is
     * skipped.
     */
    fun refreshCurrentPage() {
        dashboardPagerView?.findViewById<ViewPager2?>(R.id.vehicle_pager)?.let { view ->

            val currentPage = view.currentItem

            loadVehicle(currentPage, true)
        }
    }


    /**
     * Starts the indicator and fires the profile, points, bookings and vehicles requests together.
     * Only the vehicles path, or a later loadVehicle, turns the indicator off. Depends on
     * onViewCreated having created vehiclesViewModel, which is dereferenced with !!.
     */
    fun refreshData() {
        findViewCached(R.id.swipe_refresh)?.let { swipeRefreshLayout ->
            (swipeRefreshLayout as SwipeRefreshLayout).setRefreshing(true)
        }
        // The profile is stored in the session only when it is not cache data. The toolbar title
        // is reset on every emission.
        profileViewModel?.getProfile(viewLifecycleOwner, ProfileRequest(sessionStore.getToken()), sessionStore.getDecryptedEmail(), sessionStore.getEmail())?.observe(viewLifecycleOwner) { profileResponse ->
            if(profileResponse?.isCacheData == false){
                sessionStore.applyProfile(profileResponse)
            }
            findViewCached(R.id.home_toolbar)?.let { toolbar ->
                (toolbar as HomeToolbar).title = getString(R.string.dashboard)
            }

        }
        // Drops observers left on points by earlier refreshes before observing the new fetch.
        // Points reach the card only on a successful response.
        pointsViewModel?.points?.removeObservers(viewLifecycleOwner)
        pointsViewModel?.fetchPoints(CommonRequest(sessionStore.getToken()))?.observe(viewLifecycleOwner){ response ->
            if(response.isSuccess){
                showPoints(response.points, response.maxPoints)
            }
        }
        bookingsViewModel?.fetchBookings(BookingsRequest(sessionStore.getToken()), viewLifecycleOwner, sessionStore.getEmail())?.observe(viewLifecycleOwner) { response ->
            showAppointments(response)
        }

        // Keeps one observer on loading per refresh. A true value asks the activity to refresh the
        // selected vehicle. Posting null afterwards marks the value as handled, and the null check
        // skips it.
        vehiclesViewModel?.loading?.removeObservers(viewLifecycleOwner)
        vehiclesViewModel?.loading?.observe(viewLifecycleOwner){ triggered->

            if(triggered!=null) {
                if (triggered) {
                    (activity as? MainActivity)?.refreshSelectedVehicle()
                }

                vehiclesViewModel?.loading?.postValue(null)
            }
        }
        // The trailing lambda is onUpdate and ignores its flag. When nothing changed, including a
        // null response, the outer branch stops the indicator instead.
        vehiclesViewModel!!.loadVehicles(
            vehiclesRequest = VehiclesRequest(
                sessionStore.getToken(),
                sessionStore.getDecryptedEmail()
            ),
            context = requireContext(),
            lifecycleOwner = viewLifecycleOwner
        ).observe(viewLifecycleOwner) { response ->

            if (!checkVehiclesChanged(response, vehicles) { _ ->
                if (response.vehicles?.isNotEmpty() == true) {

                    // A vehicle selected by the server sets the activity's pending index and
                    // selected vehicle before the list is handed over.
                    response.selectedVehicleId?.let { selected ->
                        (activity as? MainActivity)?.setPendingIndex(response.vehicles.indexOfFirst { it.consumerVehicleId == selected.vehicleId })
                        (activity as? MainActivity)?.setSelectedVehicle(selected)
                    }

                    // The order matters. The activity's list is refilled before its pending
                    // callbacks run, and populateVehicles runs last against the new fragment list.
                    vehicles =response.vehicles?.toMutableList()
                    (activity as? MainActivity)?.vehicles?.clear()

                    (activity as? MainActivity)?.vehicles?.addAll(response.vehicles?.toMutableList()!!)
                    (activity as? MainActivity)?.runPendingVehicleCallbacks()

                    populateVehicles()
                } else if (!response.isCacheData) {
                    // Only a fresh empty response disables the cards. An empty cached response
                    // leaves the cards unchanged.
                    disableCards()
                    findViewCached(R.id.swipe_refresh)?.let { swipeRefreshLayout ->
                        (swipeRefreshLayout as SwipeRefreshLayout).setRefreshing(false)
                    }
                }
            }) {
                findViewCached(R.id.swipe_refresh)?.let { swipeRefreshLayout ->
                    (swipeRefreshLayout as SwipeRefreshLayout).setRefreshing(false)
                }
            }

        }
    }


    /**
     * Shows the progress dialog, sends the records, then force-reloads the vehicle at index
     * whatever the outcome. index must be the pager position of vehicleId. The dialog is dismissed
     * only after that reload, and the caller gets the reloaded vehicle plus the update's success
     * flag.
     */
    fun updateServiceRecords(serviceRecords: List<VehicleServiceRecordsItem>, index:Int, vehicleId: Int,
                             onLoaded: (Vehicle?, Boolean) -> Unit
    )
    {
        progressDialog?.show()
        serviceRecordsViewModel?.updateVehicleServiceRecords(
            UpdateVehicleServiceRecordsRequest(sessionStore.getToken(), vehicleId,
                serviceRecords
            )
        )?.observe(viewLifecycleOwner) { response ->
            loadVehicle(index, true) { vehicle ->
                progressDialog?.dismiss()
                onLoaded(vehicle, response.isSuccess)
            }
        }
    }

    /**
     * Rebuilds the appointments card on each call. Rows are removed before new ones are added, so
     * repeated refreshes do not stack duplicates. An empty list shows the empty group and hides
     * the list.
     */
    fun showAppointments(appointments: List<Booking>)
    {
        appointmentsCardView?.findViewById<TextView>(R.id.see_all_appointments_tv)?.setOnClickListener {
            ((activity as MainActivity).findCachedView(R.id.bn_menu) as BottomNavigationView).menu.findItem(R.id.appointments_menu).isChecked = true

            (activity as? MainActivity)?.showFragment(AppointmentsFragment(), true)
        }
        appointmentsCardView?.findViewById<LinearLayout?>(R.id.appointments_list)?.removeAllViews()
        appointmentsCardView?.findViewById<LinearLayout?>(R.id.appointments_list)?.let { addBookingViews(it, appointments) }
        appointmentsCardView?.findViewById<Group?>(R.id.empty_appointments_group)?.displayIf(appointments.isEmpty())
        appointmentsCardView?.findViewById<LinearLayout?>(R.id.appointments_list)?.displayIf(appointments.isNotEmpty())
        appointmentsCardView?.findViewById<Button?>(R.id.schedule_button)?.setOnClickListener {
            ((activity as MainActivity).findCachedView(R.id.bn_menu) as BottomNavigationView).menu.findItem(R.id.appointments_menu).isChecked = true
            (activity as? MainActivity)?.showFragment(ScheduleAppointmentFragment(), true)
        }
    }


    /**
     * The return inside forEachIndexed exits addBookingViews itself, so the third booking ends the
     * loop. A booking without a parseable date adds no row but still uses one of the two slots.
     * For example, with three bookings where the first has no date, only the second is shown.
     */
    private fun addBookingViews(container: LinearLayout, bookingsList: List<Booking>)
    {
        bookingsList.forEachIndexed { index, booking ->
            // Only the first two bookings are shown
            if (index > 1) return

            val calendar = Calendar.getInstance()
            val date = booking.appointment?.toDate()
            if (date != null) {
                calendar.time = date
                val calendarView = LayoutInflater.from(container.context)
                    .inflate(R.layout.calendar_button_list_view, container, false)

                calendarView.findViewById<View>(R.id.calendar_layout)
                    .findViewById<NoPaddingTextView>(R.id.day_tv).text =
                    String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH))
                calendarView.findViewById<View>(R.id.calendar_layout)
                    .findViewById<NoPaddingTextView>(R.id.month_tv).text =
                    calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())
                calendarView.findViewById<View>(R.id.calendar_layout)
                    .findViewById<TextView>(R.id.booking_type_tv).text = booking.bookingType
                // The pending label shows only for a bookingStatus below 3.
                calendarView.findViewById<View>(R.id.calendar_layout)
                    .findViewById<TextView>(R.id.pending_tv).showIf(booking.bookingStatus < 3)
                calendarView.findViewById<View>(R.id.calendar_layout)
                    .findViewById<TextView>(R.id.time_tv).text =
                    booking.appointment?.toDisplayTime(container.context)

                calendarView.setOnClickListener { onBookingClick(booking) }

                // Only the first row shows a divider, and only when more than one booking was
                // passed in. Other rows keep the divider invisible rather than gone, so its space
                // stays.
                if (index == 0 && bookingsList.size > 1) {
                    calendarView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
                } else {
                    calendarView.findViewById<View>(R.id.divider).visibility = View.INVISIBLE
                }
                container.addView(calendarView)
            }
        }
    }

    /**
     * Inflates each card against the container for its layout params without attaching it. The
     * cards are then added in a fixed order: placeholder, pager, rewards, appointments, manage.
     * The container must exist in the view, because the non-null casts on addView throw otherwise.
     */
    private fun inflateCards() {


        vehicleCardPlaceholder = LayoutInflater.from(context).inflate(R.layout.vehicle_card_placeholder, (findViewCached(R.id.cards_container) as LinearLayout?), false)


        dashboardPagerView = LayoutInflater.from(context).inflate(R.layout.card_dashboard_pager, (findViewCached(R.id.cards_container) as LinearLayout?), false)

        rewardsCardView = LayoutInflater.from(context).inflate(R.layout.rewards_card_dashboard, (findViewCached(R.id.cards_container) as LinearLayout?), false)

        appointmentsCardView = LayoutInflater.from(context).inflate(R.layout.appointments_card_layout, (findViewCached(R.id.cards_container) as LinearLayout?), false)

        manageCardView = LayoutInflater.from(context).inflate(R.layout.card_manage, (findViewCached(R.id.cards_container) as LinearLayout?), false)


        (findViewCached(R.id.cards_container) as LinearLayout).addView(vehicleCardPlaceholder)

        (findViewCached(R.id.cards_container) as LinearLayout).addView(dashboardPagerView)
        (findViewCached(R.id.cards_container) as LinearLayout).addView(rewardsCardView)
        (findViewCached(R.id.cards_container) as LinearLayout).addView(appointmentsCardView)
        (findViewCached(R.id.cards_container) as LinearLayout).addView(manageCardView)

    }

    /**
     * Used when the server reports no vehicles. It shows the placeholder group and dims the card
     * actions to half opacity. Of those actions, the schedule button, the see-all link, the
     * see-more button and the three manage buttons are disabled.
     */
    fun disableCards() {
        vehicleCardPlaceholder?.findViewById<Group>(R.id.placeholder_group)
            ?.setVisibility(View.VISIBLE)

        appointmentsCardView?.findViewById<Button?>(R.id.schedule_button)?.setEnabled(false)
        appointmentsCardView?.findViewById<TextView?>(R.id.see_all_appointments_tv)?.setEnabled(false)
        (findViewCached(R.id.see_more_btn) as TextView?)?.setEnabled(false)
        (findViewCached(R.id.see_more_btn) as TextView?)?.setAlpha(.5f)
        appointmentsCardView?.findViewById<TextView?>(R.id.see_all_appointments_tv)?.setAlpha(.5f)

        manageCardView?.findViewById<Button?>(R.id.garage_button)?.setAlpha(.5f)
        manageCardView?.findViewById<Button?>(R.id.dealer_button)?.setAlpha(.5f)
        manageCardView?.findViewById<Button?>(R.id.manage_button)?.setAlpha(.5f)

        manageCardView?.findViewById<Button?>(R.id.garage_button)?.setEnabled(false)
        manageCardView?.findViewById<Button?>(R.id.dealer_button)?.setEnabled(false)
        manageCardView?.findViewById<Button?>(R.id.manage_button)?.setEnabled(false)


    }


    fun scrollToTop() {
        (findViewCached(R.id.dashboard_scroll) as ScrollView).smoothScrollTo(0, 0)
    }

    /**
     * Stops the indicator and releases anyone waiting on pendingLatch before the base class shows
     * the message.
     */
    override fun showError(message: String) {
        findViewCached(R.id.swipe_refresh)?.let { swipeRefreshLayout ->
            (swipeRefreshLayout as SwipeRefreshLayout).setRefreshing(false)
        }

        pendingLatch?.count
        pendingLatch?.countDown()

        super.showError(message)
    }

    override fun isOverlayToolbar(): Boolean {
        return false
    }


    /**
     * Cache of views looked up by id.
     */
    var viewCache11: MutableMap<Int, View> = mutableMapOf()

    /**
     * Looks up a view in the fragment's view and caches it after the first lookup.
     */
    fun findViewCached(resId: Int): View? {
        var cached = viewCache11[resId]
        // Null lookups are not stored, so a later call retries. The method returns null while the
        // fragment has no view.
        if (cached == null) {
            cached = view?.findViewById(resId) ?: return null
            viewCache11[resId] = cached
        }
        return cached
    }

    /**
     * Called from onDestroyView so that the next view hierarchy starts with an empty cache.
     */
    override fun clearViewCache() {
        viewCache11.clear()
    }


}
