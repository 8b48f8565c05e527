/*
 * Shows one switch per runtime permission (location, Bluetooth, activity recognition, camera,
 * phone calls) and lets the user request each one from the settings screen. onViewCreated reads
 * the current grant state into each switch and only then attaches the toggle listeners. Turning a
 * switch on launches permissionLauncher with that row's permissions, and its callback
 * onPermissionsResult updates the same rows. A granted row ends up checked and disabled; a denied
 * one is unchecked and a toast is shown. The Bluetooth row groups several permissions and changes
 * only when all of them agree, and the activity-recognition row is shown only from Android Q.
 */
package com.octo.mbcd.consumer.ui.fragment.settings

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.view.AccountView
import com.octo.mbcd.consumer.ui.view.ModalToolbar

/**
 * Écran des réglages de l'application : gestion des permissions liées aux services
 */
class PermissionFragment : BaseFragment() {

    /**
     * Receives the grant map from permissionLauncher, keyed by permission name, and updates the
     * matching row for each entry; keys that match no branch of the when are ignored. Unchecking a
     * denied row fires its listener with isChecked false, which every toggle handler ignores, so
     * resetting a row does not relaunch a request.
     */
    private fun onPermissionsResult(results: Map<String, Boolean>) {
        // Holds one slot per Bluetooth permission requested at this SDK level. Null means no
        // result for that slot has been seen yet in this callback, so neither the all-true nor the
        // all-false check can pass until every slot is filled.
        val bluetoothPermissions: MutableMap<String, Boolean?>
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            // From Android S the group also holds BLUETOOTH_SCAN and BLUETOOTH_CONNECT, the same
            // four permissions that onBluetoothToggled launches there.
            bluetoothPermissions = mutableMapOf(
                Manifest.permission.BLUETOOTH to null,
                Manifest.permission.BLUETOOTH_ADMIN to null,
                Manifest.permission.BLUETOOTH_SCAN to null,
                Manifest.permission.BLUETOOTH_CONNECT to null
            )
        } else {
            // Below S only the two permissions that onBluetoothToggled requests there are tracked.
            bluetoothPermissions = mutableMapOf(
                Manifest.permission.BLUETOOTH to null,
                Manifest.permission.BLUETOOTH_ADMIN to null
            )
        }
        results.forEach {
            when (it.key) {
                // For a single-permission row the switch is already checked by the user's toggle.
                // If the permission is granted the switch is disabled; if it is denied the switch
                // is unchecked and a toast is shown.
                Manifest.permission.ACCESS_FINE_LOCATION ->
                    if (it.value) {
                        requireView().findViewById<AccountView>(R.id.location).switch?.isEnabled =
                            false
                    } else {
                        requireView().findViewById<AccountView>(R.id.location).switch?.isChecked =
                            false
                        Toast.makeText(context, getString(R.string.location_denied), Toast.LENGTH_SHORT)
                            .show()
                    }
                // Each Bluetooth key records its value and re-checks the whole group. Example on S
                // with BLUETOOTH true, BLUETOOTH_ADMIN true, BLUETOOTH_SCAN true and
                // BLUETOOTH_CONNECT false: the first three leave a null slot, so neither check
                // passes, and the fourth makes the group mixed. The switch therefore stays checked
                // and enabled, with no toast. Only four true values disable it, and only four
                // false values uncheck it and show the denial toast.
                Manifest.permission.BLUETOOTH -> {
                    bluetoothPermissions += it.key to it.value
                    if (bluetoothPermissions.all { bt -> bt.value == true }) {
                        requireView().findViewById<AccountView>(R.id.bluetooth).switch?.isEnabled =
                            false
                    } else if (bluetoothPermissions.all { bt -> bt.value == false }) {
                        requireView().findViewById<AccountView>(R.id.bluetooth).switch?.isChecked =
                            false
                        Toast.makeText(context, getString(R.string.bluetooth_denied), Toast.LENGTH_SHORT)
                            .show()
                    }
                }
                // Same group update as the BLUETOOTH branch. The order of keys in results does not
                // matter, because the checks can only pass once every slot is set.
                Manifest.permission.BLUETOOTH_ADMIN -> {
                    bluetoothPermissions += it.key to it.value
                    if (bluetoothPermissions.all { bt -> bt.value == true }) {
                        requireView().findViewById<AccountView>(R.id.bluetooth).switch?.isEnabled =
                            false
                    } else if (bluetoothPermissions.all { bt -> bt.value == false }) {
                        requireView().findViewById<AccountView>(R.id.bluetooth).switch?.isChecked =
                            false
                        Toast.makeText(context, getString(R.string.bluetooth_denied), Toast.LENGTH_SHORT)
                            .show()
                    }
                }
                // This key is reached only when a request included it, which onBluetoothToggled
                // does from Android S.
                Manifest.permission.BLUETOOTH_SCAN -> {
                    bluetoothPermissions += it.key to it.value
                    if (bluetoothPermissions.all { bt -> bt.value == true }) {
                        requireView().findViewById<AccountView>(R.id.bluetooth).switch?.isEnabled =
                            false
                    } else if (bluetoothPermissions.all { bt -> bt.value == false }) {
                        requireView().findViewById<AccountView>(R.id.bluetooth).switch?.isChecked =
                            false
                        Toast.makeText(context, getString(R.string.bluetooth_denied), Toast.LENGTH_SHORT)
                            .show()
                    }
                }
                Manifest.permission.BLUETOOTH_CONNECT -> {
                    bluetoothPermissions += it.key to it.value
                    if (bluetoothPermissions.all { bt -> bt.value == true }) {
                        requireView().findViewById<AccountView>(R.id.bluetooth).switch?.isEnabled =
                            false
                    } else if (bluetoothPermissions.all { bt -> bt.value == false }) {
                        requireView().findViewById<AccountView>(R.id.bluetooth).switch?.isChecked =
                            false
                        Toast.makeText(context, getString(R.string.bluetooth_denied), Toast.LENGTH_SHORT)
                            .show()
                    }
                }
                // The row with id base carries activity recognition; it is visible and requested
                // only from Android Q.
                Manifest.permission.ACTIVITY_RECOGNITION ->
                    if (it.value) {
                        requireView().findViewById<AccountView>(R.id.base).switch?.isEnabled =
                            false
                    } else {
                        requireView().findViewById<AccountView>(R.id.base).switch?.isChecked =
                            false
                        Toast.makeText(context, getString(R.string.motion_denied), Toast.LENGTH_SHORT).show()
                    }
                Manifest.permission.CAMERA ->
                    if (it.value) {
                        requireView().findViewById<AccountView>(R.id.camera).switch?.isEnabled =
                            false
                    } else {
                        requireView().findViewById<AccountView>(R.id.camera).switch?.isChecked =
                            false
                        Toast.makeText(context, getString(R.string.camera_denied), Toast.LENGTH_SHORT).show()
                    }
                Manifest.permission.CALL_PHONE ->
                    if (it.value) {
                        requireView().findViewById<AccountView>(R.id.phone).switch?.isEnabled =
                            false
                    } else {
                        requireView().findViewById<AccountView>(R.id.phone).switch?.isChecked =
                            false
                        Toast.makeText(context, getString(R.string.phone_permission_denied), Toast.LENGTH_SHORT)
                            .show()
                    }
            }
        }
    }

    /**
     * Mirrors a grant into a row. Granted gives a checked, disabled switch; not granted gives an
     * unchecked, enabled switch the user can turn on to ask. A null switch is left untouched.
     */
    private fun setSwitchState(widget: SwitchCompat?, isActive: Boolean) {
        widget?.isChecked = isActive
        widget?.isEnabled = !isActive
    }

    /**
     * Every toggle handler requests only when its switch is turned on. Turning a switch off,
     * including the reset after a denial, does nothing.
     */
    private fun onLocationToggled(button: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
        }
    }

    /**
     * The permissions requested here must match the slots built in onPermissionsResult for the
     * same SDK level. If fewer were requested, some slots would stay null and the group checks
     * could never pass.
     */
    private fun onBluetoothToggled(button: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                this.permissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                    )
                )
            } else {
                this.permissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN
                    )
                )
            }
        }
    }

    /**
     * Below Q no request is made, so the switch stays checked with no result. The row is hidden
     * there by onViewCreated.
     */
    private fun onActivityRecognitionToggled(button: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                this.permissionLauncher.launch(arrayOf(Manifest.permission.ACTIVITY_RECOGNITION))
            }
        }
    }

    private fun onCameraToggled(button: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            this.permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA))
        }
    }

    private fun onCallPhoneToggled(button: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            this.permissionLauncher.launch(arrayOf(Manifest.permission.CALL_PHONE))
        }
    }

    // region Lifecycle

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setRootLayout(requireView().findViewById<LinearLayout>(R.id.root_ll))
        setToolbar(requireView().findViewById<ModalToolbar>(R.id.toolbar_modal))
        super.onViewCreated(view, savedInstanceState)

        // Rows are set up only when the fragment has a context. Without one, the switches keep
        // their layout state and get no listeners.
        context?.let { context ->
            setSwitchState(
                requireView().findViewById<AccountView>(R.id.location).switch,
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == grantedResult
            )
            // The Bluetooth switch counts as granted only if every permission in this SDK level's
            // group is granted, the same rule that onPermissionsResult applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setSwitchState(
                    requireView().findViewById<AccountView>(R.id.bluetooth).switch,
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == grantedResult && ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.BLUETOOTH_ADMIN
                    ) == grantedResult && ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.BLUETOOTH_SCAN
                    ) == grantedResult && ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) == grantedResult
                )
            } else {
                setSwitchState(
                    requireView().findViewById<AccountView>(R.id.bluetooth).switch,
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == grantedResult && ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.BLUETOOTH_ADMIN
                    ) == grantedResult
                )
            }

            // From Android Q the activity-recognition row is shown and synced. Below Q it is
            // removed from the layout, matching the skipped request in
            // onActivityRecognitionToggled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                requireView().findViewById<AccountView>(R.id.base).visibility = View.VISIBLE

                setSwitchState(
                    requireView().findViewById<AccountView>(R.id.base).switch,
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACTIVITY_RECOGNITION
                    ) == grantedResult
                )
            } else {
                requireView().findViewById<AccountView>(R.id.base).visibility = View.GONE
            }
            setSwitchState(
                requireView().findViewById<AccountView>(R.id.camera).switch,
                ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == grantedResult
            )
            setSwitchState(
                requireView().findViewById<AccountView>(R.id.phone).switch,
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CALL_PHONE
                ) == grantedResult
            )
            // Listeners are attached only after every setSwitchState call, so setting the initial
            // checked states cannot fire a permission request.
            requireView().findViewById<AccountView>(R.id.location).switch?.setOnCheckedChangeListener { button, isChecked ->
                onLocationToggled(button, isChecked)
            }

            requireView().findViewById<AccountView>(R.id.bluetooth)
                ?.let { bt ->
                    bt.switch?.setOnCheckedChangeListener { button, isChecked ->
                        onBluetoothToggled(button, isChecked)
                    }
                }
            requireView().findViewById<AccountView>(R.id.base).switch?.setOnCheckedChangeListener { button, isChecked ->
                onActivityRecognitionToggled(button, isChecked)
            }

            requireView().findViewById<AccountView>(R.id.camera).switch?.setOnCheckedChangeListener { button, isChecked ->
                onCameraToggled(button, isChecked)
            }
            requireView().findViewById<AccountView>(R.id.phone).switch?.setOnCheckedChangeListener { button, isChecked ->
                onCallPhoneToggled(button, isChecked)
            }
        }
    }
    // endregion

    // region Members
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { onPermissionsResult(it) }

    /**
     * The grant code that each checkSelfPermission result is compared against in onViewCreated.
     */
    val grantedResult = PackageManager.PERMISSION_GRANTED

    // endregion

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.permissions_fragment, container, false)
    }



    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun isOverlayToolbar(): Boolean {
        return false
    }
}
