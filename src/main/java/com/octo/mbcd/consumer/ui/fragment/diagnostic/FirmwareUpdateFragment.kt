/*
 * Drives the screen shown while the diagnostic device's firmware is flashed. onViewCreated
 * registers three broadcast receivers and keeps the screen on, and only then asks
 * EasyDiagConnectionService to start the update. Progress broadcasts update a percentage and a
 * remaining-time estimate. A finish or failure broadcast opens a non-cancelable dialog whose OK
 * pops backStackDepth entries. onDestroyView clears the screen flag, unregisters the receivers and
 * empties the view cache that getViewById fills.
 */
package com.octo.mbcd.consumer.ui.fragment.diagnostic

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import app.datetime.ConfirmDialog
import app.datetime.ErrorHelper
import app.datetime.IntentKeys
import app.fragment.DiagnosticLogFragment
import com.galradex.nebualasdk.Data.SDKResults.FirmwareProgress
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.view.CustomDottedProgressBar
import com.octo.mbcd.consumer.ui.view.ModalToolbar
import com.octo.mbcd.consumer.ui.view.PulsatorView
import kotlin.math.roundToInt

class FirmwareUpdateFragment : BaseFragment() {

    var liteMode = false
    var backStackDepth = 1;
    private val progressReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val boardProgress = intent?.getSerializableExtra("EASY_DIAG_UPDATE_PROGRESS") as FirmwareProgress
            // Only the first progress broadcast swaps the waiting indicator for the progress group
            // and starts the pulse; later ones find the group visible and skip this.
            if (getViewById<Group>(R.id.progress_layout)!!.visibility != View.VISIBLE) {
                getViewById<Group>(R.id.progress_layout)!!.visibility = View.VISIBLE;
                getViewById<CustomDottedProgressBar>(R.id.dotted_progress_bar)!!.visibility = View.GONE
                getViewById<PulsatorView>(R.id.sync_pulse)!!.startPulse()
                getViewById<TextView>(R.id.progress_text)!!.text = getString(R.string.firmware_installing)
            }
            // Multiplying by 1.0 makes the division fractional: 37 of 200 blocks gives 18.5, which
            // roundToInt turns into 19.
            val progress = boardProgress.blocksFlashed * 1.0 / boardProgress.blocksTotal * 100
            val intProgress = progress.roundToInt();
            // Track intervals between updates to estimate the remaining time
            if(pendingFlashStart == 0L){
                pendingFlashStart = SystemClock.uptimeMillis()
            }else if(pendingFlashInterval == 0L){
                val delta = SystemClock.uptimeMillis() - pendingFlashStart
                pendingFlashInterval = delta/1000
            }else{
                progressIntervals.add(pendingFlashInterval)
                pendingFlashStart = 0L
                pendingFlashInterval = 0L
            }
            val remaining = if (progressIntervals.size > 0) {
                val average = progressIntervals.average().roundToInt()
                // Treats the average as seconds per block: average 2 with 150 of 200 blocks
                // flashed gives 2*200 - 2*150 = 100 seconds. No estimate is shown until the first
                // sample exists.
                average * boardProgress.blocksTotal - average * boardProgress.blocksFlashed;
            } else null
            if (remaining != null) {
                var remainingStr = "";
                // 100 seconds becomes 1 minute and 40 seconds; zero parts are left out, and an
                // estimate of 0 leaves only the installing text.
                val minutes = remaining / 60;
                if (minutes > 0)
                    remainingStr += minutes.toString() + " " + getString(R.string.minutes_short) + " "
                val seconds = remaining % 60;
                if (seconds > 0)
                    remainingStr += seconds.toString() + " " + getString(R.string.seconds_short) + " "
                if (remainingStr.length > 0)
                    remainingStr = " - $remainingStr" + getString(R.string.left_remaining);
                getViewById<TextView>(R.id.progress_text)!!.text = getString(R.string.firmware_installing) + remainingStr;
            }


            getViewById<TextView>(R.id.progress_value)?.text = "$intProgress%"
        }
    }

    /**
     * Timing state for the estimate, shared only with progressReceiver; 0 in either field means
     * that step of the cycle has not been reached.
     */
    var pendingFlashInterval = 0L;
    var pendingFlashStart = 0L;
    /**
     * Interval samples in whole seconds, averaged for every estimate.
     */
    var progressIntervals : MutableList<Long> = ArrayList()

    private val finishReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The dialog appears only when the broadcast carries that extra set to true.
            if (intent?.getBooleanExtra("EASY_DIAG_UPDATE_FINISH", false) == true)
                showMessageDialog(getString(R.string.firmware_updated))
        }
    }

    private val failureReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Falls back to a generic text when no message is sent, then prefers a string resource
            // that ErrorHelper maps the message to, else shows the raw message.
            var error = intent?.getStringExtra("EASY_DIAG_EXECUTE_FAILED")
            if (error.isNullOrEmpty()) {
                error = getString(R.string.firmware_updated_error)
            }
            val errorTextId = ErrorHelper.getErrorMessageRes(error, false)
            val messageError = if (errorTextId != null) getString(errorTextId) else error
            showMessageDialog(messageError)
        }
    }

    /**
     * Without an attached activity nothing is registered. From API 33 the receivers are marked not
     * exported; before that only senders holding IntentKeys.RECEIVER_PERMISSION can deliver, and
     * the null handler runs them on the main thread.
     */
    private fun registerReceivers() {
        val host = activity ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            host.registerReceiver(progressReceiver, IntentFilter("EASY_DIAG_UPDATE_PROGRESS"), Context.RECEIVER_NOT_EXPORTED)
            host.registerReceiver(finishReceiver, IntentFilter("EASY_DIAG_UPDATE_FINISH"), Context.RECEIVER_NOT_EXPORTED)
            host.registerReceiver(failureReceiver, IntentFilter("EASY_DIAG_EXECUTE_FAILED"), Context.RECEIVER_NOT_EXPORTED)
        } else {
            host.registerReceiver(progressReceiver, IntentFilter("EASY_DIAG_UPDATE_PROGRESS"), IntentKeys.RECEIVER_PERMISSION, null)
            host.registerReceiver(finishReceiver, IntentFilter("EASY_DIAG_UPDATE_FINISH"), IntentKeys.RECEIVER_PERMISSION, null)
            host.registerReceiver(failureReceiver, IntentFilter("EASY_DIAG_EXECUTE_FAILED"), IntentKeys.RECEIVER_PERMISSION, null)
        }
    }

    private fun unregisterReceivers() {
        // unregisterReceiver throws for a receiver that is not registered, such as after
        // registerReceivers returned early; the first throw skips the remaining calls.
        try {
            activity?.unregisterReceiver(progressReceiver)
            activity?.unregisterReceiver(finishReceiver)
            activity?.unregisterReceiver(failureReceiver)
        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        unregisterReceivers()
        // Cached views belong to the destroyed hierarchy and must not be returned for a new one.
        clearViewCache()

    }

    private fun showMessageDialog(msg: String) {
        ConfirmDialog.Builder(requireContext()).setTitle(getString(R.string.firmware_update)).setMessage(msg)
            .setPositiveButton(getString(R.string.ok), object : ConfirmDialog.DialogListener {
                override fun onClick(dialog: AlertDialog) {
                    super.onClick(dialog)
                    // popBackStack only queues each pop; a depth of 2 removes this screen and the
                    // one below it.
                    for (i in 0 until backStackDepth)
                        parentFragmentManager.popBackStack()
                }
            })
            .setCancelable(false).create().show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        registerReceivers()
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // liteMode picks the toolbar colour and the flag returned by isOverlayToolbar.
        if (arguments != null) {
            liteMode = requireArguments().getBoolean(BaseFragment.liteModeKey)
            getViewById<ModalToolbar>(R.id.toolbar)!!
                .setBarColor(if (liteMode) ModalToolbar.BarColor.LITE else ModalToolbar.BarColor.DARK)
            refreshStatusBar()
        }
        if (arguments != null) {
            // A missing key keeps one pop, closing only this screen.
            backStackDepth = requireArguments().getInt(backRepeatKey, 1);
        }

        getViewById<ModalToolbar>(R.id.toolbar)!!.setOnBackClick {
            activity?.onBackPressed()
        }
        getViewById<TextView>(R.id.progress_value)?.text = "0%"
        getViewById<Button>(R.id.back_button)!!.setOnClickListener { view ->
            activity?.onBackPressed()
        }
        // Requested after the receivers are registered so that the first progress, finish or
        // failure broadcast is not missed.
        EasyDiagConnectionService.requestFirmwareUpdate(context)
        if (sessionStore.isLogEnabled()) {
            getViewById<Button>(R.id.log_button)!!.visibility = View.VISIBLE
            getViewById<Button>(R.id.log_button)!!.setOnClickListener { view ->
                val fragment = DiagnosticLogFragment()
                fragment.showFragment(parentFragmentManager)
            }
        } else
            getViewById<Button>(R.id.log_button)!!.visibility = View.GONE;
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.firmware_fragment, container, false
        )
    }

    override fun isOverlayToolbar(): Boolean {
        return liteMode;
    }

    companion object {
        val backRepeatKey = "back_repeat"
    }

    private val viewCache: MutableMap<Int, View> = mutableMapOf()
    fun <T : View> getViewById(viewId: Int): T? {
        // The return null inside the lambda leaves getViewById without caching, so a missing view
        // or absent root is looked up again on the next call. The unchecked cast relies on the
        // caller naming the view's real type.
        return viewCache.getOrPut(viewId) { view?.findViewById<T>(viewId) ?: return null } as T?
    }

    override fun clearViewCache() {
        viewCache.clear()
    }
}
