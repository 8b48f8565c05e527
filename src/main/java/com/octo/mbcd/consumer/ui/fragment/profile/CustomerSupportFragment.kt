/*
 * Shows a phone number passed in by its caller and starts a dial intent for it when the call
 * button is tapped. onViewCreated copies the "phone_number" argument into the phoneNumber field
 * and the text view. The click handler checks the CALL_PHONE permission and either dials at once
 * or asks for the permission; the launcher's callback dials only if it was granted. Both paths end
 * in dialNumber, which reads the same field.
 */
package com.octo.mbcd.consumer.ui.fragment.profile

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.view.ModalToolbar

class CustomerSupportFragment : BaseFragment() {

    // params ==>>

    var phoneNumber: String? = ""
    /**
     * registerForActivityResult runs as a field initializer during construction, which the
     * Activity Result API requires before the fragment is created; a denied request leads to no
     * dial.
     */
    private val permissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        onCallPermissionResult(isGranted)
    }


    // native lifecycle ==>>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.customer_support_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        rootLayout = requireView().findViewById<LinearLayout>(R.id.root_ll)
        modalToolbar = requireView().findViewById<ModalToolbar>(R.id.toolbar)
        super.onViewCreated(view, savedInstanceState)

        val arguments: Bundle? = arguments
        if (arguments != null) {
            // getString gives null when the key is missing, and then the call button later does
            // nothing because dialNumber skips a null number.
            phoneNumber = arguments.getString("phone_number")
            requireView().findViewById<TextView>(R.id.phone_number_text).text = phoneNumber
        }

        requireView().findViewById<ImageView>(R.id.call_button).setOnClickListener {
            this.onCallButtonClick(it)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun isOverlayToolbar(): Boolean {
        return false
    }


    // helpers ==>>

    private fun onCallPermissionResult(granted: Boolean) {
        if (granted) {
            this.dialNumber(phoneNumber)
        }
    }

    private fun dialNumber(phoneNumber: String?) {
        if (phoneNumber != null) {
            val intent = Intent(Intent.ACTION_DIAL)
            // For "5550100" the URI becomes tel:5550100; ACTION_DIAL opens the dialer with it
            // rather than placing the call.
            intent.setData(Uri.parse("tel:$phoneNumber"))
            startActivity(intent)
        }
    }

    // listeners ==>>

    private fun onCallButtonClick(view: View) {
        val granted = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CALL_PHONE)
        if (granted == PackageManager.PERMISSION_GRANTED) {
            this.dialNumber(phoneNumber)
        }
        else {
            permissionLauncher.launch(Manifest.permission.CALL_PHONE)
        }
    }
}
