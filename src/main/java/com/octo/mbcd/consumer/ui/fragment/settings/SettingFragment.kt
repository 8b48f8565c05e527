/*
 * Serves as the hub of the settings screens: each row opens a sub-screen through
 * MainActivity.showFragment with true as the second argument. The language row takes its title
 * from ConsumerPreferences. The vehicles row is driven by a VehiclesViewModel built in
 * onViewCreated: the selected vehicle for the session's email is handed to MainActivity, then
 * matched against the vehicle list that MainActivity loads, to show its name. The click handlers
 * use a safe cast, so they do nothing when the host is not a MainActivity.
 */
package com.octo.mbcd.consumer.ui.fragment.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.roomdatabase.entities.SelectedVehicleEntity
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.view.AccountView
import com.octo.mbcd.consumer.ui.view.ModalToolbar
import app.datetime.ConsumerPreferences
import viewmodel.VehiclesViewModel

/**
 * Ecran de gestion des réglages de l'application (véhicule par défaut, ...)
 */
class SettingFragment : BaseFragment() {

    // region Event handlers

    private fun onPermissionsClicked(clickedView: View) {
        val manager = (activity as? MainActivity)
        manager?.showFragment(PermissionFragment(), true)
    }

    // endregion

    /**
     * Callback sur le clic du menu de modifcation du véhicule par défaut
     */
    private fun onDefaultVehicleClicked(clickedView: View) {
        val vehicleDialog = DefaultVehicleFragment()
        // The dialog replaces this screen, so its callback finds the row only when this view is
        // back; otherwise the view model's selection sets the title when the view is made again.
        vehicleDialog.vehicleSelectedListener = { vehicleName ->
            view?.findViewById<AccountView>(R.id.vehicles)?.setTitleText(vehicleName)
        }
        (activity as? MainActivity)?.showFragment(vehicleDialog, true)
    }


    /**
     * Callback qui observe le véhicule sélectionné fourni par le view model et le transmet au
     * MainActivity
     */
    private fun onSelectedVehicleChanged(selectedVehicle: SelectedVehicleEntity?) {
        // Unlike the click handlers, this casts without a null check, so it expects the host to be
        // a MainActivity. The activity is updated first because showSelectedVehicle reads its
        // selectedVehicle.
        val consumerActivity = (activity as MainActivity)
        consumerActivity.setSelectedVehicle(selectedVehicle)

        showSelectedVehicle()
    }

    // region Lifecycle
    private var viewModel: VehiclesViewModel? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setRootLayout(requireView().findViewById<LinearLayout>(R.id.root_ll))
        setToolbar(requireView().findViewById<ModalToolbar>(R.id.toolbar_modal))
        super.onViewCreated(view, savedInstanceState)

        // A new view model is built each time the view is created, passing the router and this
        // fragment.
        viewModel = VehiclesViewModel(
            ApiRepository(ApiService.Factory.create()),
            router,
            this)

        requireView().findViewById<AccountView>(R.id.permissionsAccounts)
            .setOnClickListener { v ->
                onPermissionsClicked(v)
            }

        requireView().findViewById<AccountView>(R.id.vehicles)
            .setOnClickListener { v ->
                onDefaultVehicleClicked(v)
            }

        requireView().findViewById<AccountView>(R.id.dateTime)
            .setOnClickListener { v ->
                onDateTimeClicked(v)
            }

        requireView().findViewById<AccountView>(R.id.privacy)
            .setOnClickListener { v ->
                onPrivacyClicked(v)
            }

        requireView().findViewById<AccountView>(R.id.distanceUnit)
            .setOnClickListener { v ->
                onDistanceClicked(v)
            }

        // Null when there is no context or getLanguageDesc yields null; the language row then
        // keeps the title from the layout.
        var localeDescLanguage  = context?.let {
            ConsumerPreferences(it).getLanguageDesc()
        }

        if (localeDescLanguage != null) {
            requireView().findViewById<AccountView>(R.id.language)
                .setTitleText(localeDescLanguage)
        }

        requireView().findViewById<AccountView>(R.id.language)
            .setOnClickListener { v ->
                onLanguageClicked(v)
            }


        // Observation is tied to viewLifecycleOwner, so it stops when this view is destroyed, and
        // a recreated view registers its own observer. Every emission, including null, goes to
        // onSelectedVehicleChanged.
        viewModel?.getSelectedVehicle(sessionStore.getEmail())
            ?.observe(viewLifecycleOwner) {
                onSelectedVehicleChanged(selectedVehicle = it)
            }
    }

    private fun onDateTimeClicked(clickedView: View?) {
        val manager = (activity as? MainActivity)
        manager?.showFragment(DateTimeFragment(), true)
    }

    private fun onPrivacyClicked(clickedView: View) {
        val manager = (activity as? MainActivity)
        manager?.showFragment(PrivacyFragment(), true)
    }

    private fun onDistanceClicked(clickedView: View) {
        val manager = (activity as? MainActivity)
        manager?.showFragment(DistanceFragment(), true)
    }

    private fun onLanguageClicked(clickedView: View) {
        val manager = (activity as? MainActivity)
        manager?.showFragment(LanguageFragment(), true)
    }

    /**
     * Mise à jour du nom du véhicule sélectionné en fonction de la liste (whenVehiclesLoaded) des véhicules possible
     */
    private fun showSelectedVehicle() {
        (activity as? MainActivity)?.whenVehiclesLoaded {
            // A null list changes nothing. Otherwise the name shown is that of the first vehicle
            // whose consumerVehicleId equals the activity's selected vehicleId; with no match, the
            // row keeps its previous title.
            if (it != null) {
                val currentVehicleName = it.firstOrNull { vh ->
                    vh.consumerVehicleId == (activity as MainActivity).selectedVehicle?.vehicleId
                }
                if (currentVehicleName != null) {
                    requireView().findViewById<AccountView>(R.id.vehicles)
                        .setTitleText(currentVehicleName.vehicleName)
                }
            }
        }
    }
    // endregion

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework attaches the view itself.
        return inflater.inflate(R.layout.settings_fragment, container, false)
    }


    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun isOverlayToolbar(): Boolean {
        return false
    }

}
