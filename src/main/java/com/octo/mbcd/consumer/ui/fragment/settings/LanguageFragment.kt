/*
 * Loads the available languages from the server and lists them with the session's current language
 * marked. Picking one sends a profile update that carries only the email, token and new language
 * id. On success the language is stored, or the system locale is applied for a blank code, and the
 * activity is recreated. On failure the adapter's selection is cleared. A progress dialog covers
 * both the list request and each update.
 */
package com.octo.mbcd.consumer.ui.fragment.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.CommonRequest
import com.octo.mbcd.consumer.core.location_service.DetectionActivitiesService
import com.octo.mbcd.consumer.model.GetLanguageResponse
import com.octo.mbcd.consumer.model.ProfileResponse
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.view.ModalToolbar

import app.adapters.LanguageAdapter

import app.attrs.ResourceIds

import app.datetime.LocaleHelper

import viewmodel.LoginViewModel
import viewmodel.ProfileViewModel

class LanguageFragment : BaseFragment() {
    private var languageViewModel: LoginViewModel? = null
    private var profileViewModel: ProfileViewModel? = null
    
    override fun isOverlayToolbar(): Boolean = false
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.language_fragment, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val root = requireView().findViewById<LinearLayout>(R.id.root_ll)
        setRootLayout(root)
        setToolbar(requireView().findViewById<ModalToolbar>(R.id.toolbar))
        super.onViewCreated(view, savedInstanceState)

        val apiService = ApiService.Factory.create()
        // Languages are fetched through LoginViewModel and profile updates go through
        // ProfileViewModel, each with its own ApiRepository.
        languageViewModel = LoginViewModel(
            ApiRepository(apiService),
            router,
            this
        )
        
        profileViewModel = ProfileViewModel(
            ApiRepository(ApiService.Factory.create()),
            router,
            this
        )
        
        progressDialog?.show()
        languageViewModel?.getLanguages(CommonRequest(), true)?.observe(viewLifecycleOwner) {
            onLanguagesLoaded(it)
        }
    }
    
    private fun onLanguagesLoaded(response: GetLanguageResponse?) {
        // Hidden whatever the outcome; a failed response or a null list leaves the screen without
        // a list and shows no message.
        progressDialog?.hide()
        if (response?.isSuccess == true) {
            val languages = response.languages
            if (languages != null) {
                val context = requireContext()
                val selectedLanguageId = sessionStore.language
                // Given the stored language id so the adapter can mark the current choice.
                val languageAdapter = LanguageAdapter(context, languages, selectedLanguageId)
                val recyclerView = requireView().findViewById<RecyclerView>(R.id.language_list)
                recyclerView.adapter = languageAdapter
                recyclerView.setHasFixedSize(true)
                recyclerView.isNestedScrollingEnabled = true
                
                languageAdapter.listener = object : LanguageAdapter.OnLanguageSelectedListener {
                    override fun onLanguageSelected(position: Int) {
                        progressDialog?.show()
                        // position indexes the same list the adapter was built from.
                        val selectedLanguage = languages[position]
                        // A fresh profile, so only email, token and languageId are set, and
                        // timeZone is cleared explicitly.
                        val profile = ProfileResponse()
                        profile.timeZone = null
                        profile.email = sessionStore.decryptedEmail
                        profile.token = sessionStore.getToken()
                        profile.languageId = selectedLanguage.languageId
                        profileViewModel?.updateProfile(profile, true, viewLifecycleOwner, sessionStore.email)?.observe(viewLifecycleOwner) { 
                            response -> 
                            progressDialog?.hide()
                            if (response.isSuccess) {
                                // A blank language code selects the system locale
                                if (selectedLanguage.iSO6391.isBlank()) {
                                    // In this branch saveLanguage is not called, so the stored
                                    // language is left as it was.
                                    LocaleHelper.applySystemLocale(this@LanguageFragment.context)
                                } else {
                                    sessionStore.saveLanguage(
                                        selectedLanguage.languageId,
                                        selectedLanguage.iSO6391,
                                        selectedLanguage.description
                                    )
                                }
                                // Recreating rebuilds the activity and its views, so they are
                                // inflated again after the language change.
                                activity?.recreate()
                                // Skipped when the fragment has no context at this point.
                                this@LanguageFragment.context?.let { DetectionActivitiesService.refresh(it) }
                            } else {
                                // Clears the adapter's selection after a failed update; the stored
                                // language is unchanged.
                                languageAdapter.clearSelection()
                            }
                        }
                    }
                }
            }
        }
    }
}
