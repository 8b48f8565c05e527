/*
 * Screen inside ScanVehicleVINActivity that, once its view exists, hides the host's header and
 * toolbar and sets the coordinator background to the splash colour. Its home button sets RESULT_OK
 * on the host and then starts MainActivity in a fresh task.
 */
package com.octo.mbcd.consumer.ui.fragment.vehicle_vin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import app.attrs.ResourceIds

import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.activity.ScanVehicleVINActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment

class VehicleVINDoneFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_vehicle_done, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireActivity() as ScanVehicleVINActivity).findViewById<View>(R.id.headerView).visibility =
            View.GONE
        (requireActivity() as ScanVehicleVINActivity).findViewById<View>(R.id.toolbarView).visibility =
            View.GONE
        (requireActivity() as? ScanVehicleVINActivity)?.setCoordinatorBackground(R.color.color_splash_bg)
        requireView().findViewById<Button>(R.id.btGoHome)
            .setOnClickListener { onHomeButtonClick(it) }
    }

    /**
     * RESULT_OK is set before the restart. NEW_TASK combined with CLEAR_TASK clears the existing
     * task, including the host, so MainActivity becomes the root of a new task.
     */
    private fun onHomeButtonClick(mView: View) {
        (requireActivity() as ScanVehicleVINActivity).setResult(
            Activity.RESULT_OK
        )
        val mainActivityIntent = Intent(
            requireContext(),
            MainActivity::class.java
        )
        mainActivityIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        )
        startActivity(mainActivityIntent)
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Returns false, whereas the scan fragment returns true.
     */
    override fun isOverlayToolbar(): Boolean {
        return false
    }
}
