/*
 * Contact screen with a call link, a form and a success view. onCreate colours the phone number at
 * the end of the call text and wires the back, call and submit views. Tapping the call text dials
 * at once if CALL_PHONE is granted; otherwise it asks for it, and onRequestPermissionsResult
 * either dials or shows a toast. Submitting hides the form and adds an inflated success layout to
 * the root, after which back presses are ignored and only Done, which finishes the activity,
 * leaves the screen.
 */
package com.octo.mbcd.consumer.ui.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import base.BaseActivity
import com.octo.mbcd.consumer.R

class ContactUsActivity : BaseActivity() {

    /**
     * Null until the form is submitted and showSuccessView inflates it.
     */
    var successView: View? = null

    private val phoneNumber = "800.555.0199"
    /**
     * Sent with the CALL_PHONE request and compared in onRequestPermissionsResult to recognise
     * that reply.
     */
    private var callPermissionRequestCode = 0

    private fun dialPhoneNumber() {
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call
        // itself.
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:$phoneNumber")
        startActivity(intent)
    }

    private fun onCallClick(view: View) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            dialPhoneNumber()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), callPermissionRequestCode)
        }
    }

    private fun showSuccessView(view: View) {
        findViewById<RelativeLayout>(R.id.rl_contact_form).visibility = View.GONE
        // Inflated with attachToRoot false so the root's layout params apply, and the view is
        // added to the root explicitly below.
        successView = LayoutInflater.from(this).inflate(R.layout.layout_process_success, findViewById<CoordinatorLayout>(R.id.cl_contact_us_root), false)

        val processTitle = successView!!.findViewById<TextView>(R.id.tv_process_title)
        val processDescription = successView!!.findViewById<TextView>(R.id.tv_process_description)
        val bottomButton = successView!!.findViewById<Button>(R.id.bt_confirm)

        // Update texts
        processTitle.text = getString(R.string.thank_you)
        processDescription.text = getString(R.string.get_in_touch_success_message)
        bottomButton.text = getString(R.string.done)
        bottomButton.setOnClickListener { view -> onDoneClick(view) }

        findViewById<CoordinatorLayout>(R.id.cl_contact_us_root).addView(successView)
        findViewById<CoordinatorLayout>(R.id.cl_contact_us_root).requestLayout()
    }

    private fun onDoneClick(view: View) {
        finish()
    }

    private fun onBackClick(view: View) {
        onBackPressed()
    }

    override fun onBackPressed() {
        // Back only goes through while the form is visible; after submit it is swallowed. The
        // toolbar back icon passes through this same check via onBackClick.
        if (findViewById<RelativeLayout>(R.id.rl_contact_form).visibility == View.VISIBLE)
            super.onBackPressed()
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)

        // Customize text
        val spannableString = SpannableString(getString(R.string.or_call_us_at) + " $phoneNumber")
        // The span covers the last phoneNumber.length characters, which are exactly the appended
        // number; for a 12-character number in a 30-character text it spans 18 to 30.
        spannableString.setSpan(ForegroundColorSpan(getColor(R.color.colorGreenPrimary)), spannableString.length - phoneNumber.length, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Add on click listeners
        val callTextView = findViewById<TextView>(R.id.tv_call_us)
        callTextView.setText(spannableString, TextView.BufferType.SPANNABLE)
        callTextView.setOnClickListener { view -> onCallClick(view) }
        val appBar = findViewById<View>(R.id.layout_toolbar)
        appBar.findViewById<ImageView>(R.id.iv_back).setOnClickListener { view -> onBackClick(view) }
        findViewById<Button>(R.id.bt_submit).setOnClickListener { showSuccessView(it) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == callPermissionRequestCode) {
            // An empty grantResults, as when the request is interrupted, counts as a denial and
            // shows the toast.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Phone call permission granted
                dialPhoneNumber()
            } else {
                // Permission is denied
                Toast.makeText(this, getString(R.string.phone_permission_denied), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun showsBackButton(): Boolean {
        return true
    }

}
