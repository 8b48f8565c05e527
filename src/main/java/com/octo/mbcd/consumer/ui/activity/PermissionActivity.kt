/*
 * Shows the terms once loaded, keeps "Accept" enabled only while the box is ticked and at least
 * one term has loaded, then records every loaded term as accepted. On a successful answer it flags
 * the login row and starts MainActivity in a new task that replaces this one. Request failures go
 * to BaseActivity.onError, which hides the loading dialog and either shows the error or, when
 * unauthorized, ends the session.
 */
package com.octo.mbcd.consumer.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.datetime.IntentKeys
import base.BaseActivity
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.CommonRequest
import com.octo.mbcd.consumer.api.requestobject.RecordTermsOfUseRequest
import com.octo.mbcd.consumer.model.LoginResponse
import com.octo.mbcd.consumer.model.TermsAndCondition
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

/**
 * Terms screen shown after a login whose stored row has not accepted the terms yet: the terms come
 * from Account/DownloadTermsAndConditions, "Accept" records them (Account/RecordTermsAndConditions),
 * marks the login row and opens MainActivity with the login response.
 */
class PermissionActivity : BaseActivity() {

    private var loginResponse: LoginResponse? = null
    /**
     * Empty until the download answers, which keeps "Accept" disabled even if the box is already
     * ticked.
     */
    private var terms: List<TermsAndCondition> = emptyList()
    private val repository = ApiRepository(ApiService.create())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission)
        loginResponse = intent.getParcelableExtra(IntentKeys.loginResponseKey)

        val acceptButton = findViewById<Button>(R.id.bt_accept)
        findViewById<CheckBox>(R.id.cb_accept_terms).setOnCheckedChangeListener { _, checked ->
            acceptButton.isEnabled = checked && terms.isNotEmpty()
        }
        acceptButton.setOnClickListener { recordTerms() }
        loadTerms()
    }

    override fun isBottomNavEnabled(): Boolean = false

    private fun loadTerms() {
        getProgressDialog()?.show()
        lifecycleScope.launch {
            repository.getTermsAndConditions(CommonRequest(loginResponse?.email), false)
                .catch { onError(it) }
                .collect { response ->
                    hideProgress()
                    // Sorted by displayOrder, so terms answered in order 2, 1 are shown and
                    // recorded as 1, 2; a missing list becomes empty.
                    terms = response.termsAnConditions?.Details.orEmpty().sortedBy { it.displayOrder }
                    findViewById<TextView>(R.id.tv_terms).text =
                        terms.joinToString("\n\n") { it.tandCTitleText + "\n" + it.content }
                    // Checked again here because the box may have been ticked before the terms
                    // arrived.
                    findViewById<Button>(R.id.bt_accept).isEnabled =
                        findViewById<CheckBox>(R.id.cb_accept_terms).isChecked && terms.isNotEmpty()
                }
        }
    }

    private fun recordTerms() {
        // Each loaded term is sent with acceptance true; the user cannot accept some and refuse
        // others.
        val request = RecordTermsOfUseRequest(
            loginResponse?.email,
            terms.map { RecordTermsOfUseRequest.TermOfUse(it.tandCId, true) }.toMutableList()
        )
        getProgressDialog()?.show()
        lifecycleScope.launch {
            repository.setTermsAndConditions(request, false)
                .catch { onError(it) }
                .collect { response ->
                    if (response.isSuccess) onTermsAccepted() else showError(getString(R.string.error_api))
                }
        }
    }

    private suspend fun onTermsAccepted() {
        // Without a login extra a blank response is flagged and passed on instead.
        val response = loginResponse ?: LoginResponse()
        response.termsOfUseCheck = true
        roomDatabase.updateLoginData(response)
        hideProgress()
        val intent = Intent(this, MainActivity::class.java)
        // Clearing the task means back from MainActivity cannot return to this screen or to login.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra(IntentKeys.loginResponseKey, response)
        startActivity(intent)
    }
}
