/*
 * Broadcast receiver that restarts the Bluetooth adapter when it receives its own reset action.
 * Callers get a PendingIntent for that action from getResetPendingIntent; on delivery onReceive
 * calls resetBluetooth, which disables the adapter, re-enables it half a second later on the main
 * thread, and cancels notification 1994.
 */
package com.octo.mbcd.consumer.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

class BTResetService : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {

        // Any other action, or a null intent, is ignored.
        if (RESET_ACTION == intent?.action) {
            resetBluetooth(context)
        }
    }

    companion object ResetCompanion {
        private const val RESET_ACTION = "RESET_ACTION"

        fun getResetPendingIntent(context: Context): PendingIntent{
            // From Android 12 a PendingIntent must declare mutability, so S and later pass
            // FLAG_IMMUTABLE; older versions pass no flags.
            val flag: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_IMMUTABLE
            }else{
                0
            }
            return PendingIntent.getBroadcast(context, 0, createResetIntent(context), flag)
        }

        @SuppressLint("MissingPermission")
        fun resetBluetooth(context: Context?) {
            // Up to Android 11 the static default adapter is toggled directly; on S a granted
            // BLUETOOTH_CONNECT permission is required and the adapter comes from
            // BluetoothManager. Above S neither branch runs, so only the notification is
            // cancelled.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                val ba = BluetoothAdapter.getDefaultAdapter()
                ba.disable()
                // Enable is posted 500 ms later on the main looper rather than called right after
                // disable.
                Handler(Looper.getMainLooper()).postDelayed(
                    Runnable { enableAdapter() },
                    500
                )
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S && context != null) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    val bm = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                    bm.adapter.disable()
                    Handler(Looper.getMainLooper()).postDelayed(
                        Runnable { enableManagerAdapter(bm) },
                        500
                    )
                }
            }
            // Runs on every path with a non-null context, even when the adapter was not toggled.
            context?.let {
                NotificationManagerCompat.from(it).cancel(1994)
            }
        }

        private fun enableAdapter() {
            BluetoothAdapter.getDefaultAdapter().enable()
        }

        private fun enableManagerAdapter(bm: BluetoothManager) {
            bm.adapter.enable()
        }

        fun createResetIntent(context: Context): Intent {
            return Intent(context, BTResetService::class.java).setAction(RESET_ACTION)
        }

    }
}
