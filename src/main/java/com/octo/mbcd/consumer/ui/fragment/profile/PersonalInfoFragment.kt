/*
 * Shows the user's profile in editable fields, lets them change name, phone, address and photo,
 * and sends the changes to the server. onViewCreated fills the fields from the "response"
 * argument, attaches fieldValidator to the editable fields, and wires the Save button, the photo
 * picker and the current profile image download. On Save, the edited values are written into
 * profileResponse and passed to updateProfile. If that succeeds and a photo was picked,
 * uploadImage runs next, and showResult ends the flow. fieldValidator and setProfileImage share
 * selectedImageUri, fieldError and emptiedFields to decide whether Save is enabled.
 */
package com.octo.mbcd.consumer.ui.fragment.profile

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputLayout
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.CommonRequest
import com.octo.mbcd.consumer.api.requestobject.UploadProfilePhotoRequest
import com.octo.mbcd.consumer.model.ProfileResponse
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.view.CircleImageView
import com.octo.mbcd.consumer.ui.view.ModalToolbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.servicedialog.AccountViewModel
import app.ui.BottomOptionDialog
import app.ui.addTextWatcher
import app.ui.getInputText
import app.ui.loadImage
import app.datetime.ImagePickerHelper
import app.datetime.UiUtils
import app.datetime.encodeBitmapToBase64 as toBase64
import viewmodel.ProfileViewModel

class PersonalInfoFragment : BaseFragment() {

    /**
     * Read from the "response" argument in onViewCreated. The Save handler writes the edited
     * values into this same object before sending it, so it always holds the last values
     * submitted.
     */
    var profileResponse: ProfileResponse? = null
    /**
     * Set only through setProfileImage. When it is non-null, fieldValidator keeps Save enabled
     * even if fields are empty, and a photo upload follows a successful profile update.
     */
    var selectedImageUri: Uri? = null
        private set
    val imagePicker = ImagePickerHelper()

    /**
     * Written only by fieldValidator. The Save button's enabled state is its negation after each
     * text change.
     */
    var fieldError = false
    /**
     * Ids of the EditTexts that are currently blank. For example, emptying first name and surname
     * adds two ids; refilling only the first name leaves one, so fieldError stays true until the
     * surname has text too.
     */
    private val emptiedFields = mutableSetOf<Int>()

    /**
     * Null until onViewCreated builds it, which is why every use is a safe call.
     */
    var profileUseCase: ProfileViewModel? = null
        private set

    /**
     * Taken from the activity's ViewModelProvider, so any caller using the same activity gets the
     * same instance and sees the flags set below.
     */
    private var viewModel: AccountViewModel? = null

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Done in onCreate, before the photo click listener can launch the camera or gallery.
        imagePicker.register(this)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Assigned before super.onViewCreated so both are already set when BaseFragment's version
        // runs.
        rootLayout = requireView().findViewById<ConstraintLayout>(R.id.root_ll)
        activityToolbar = requireView().findViewById<ModalToolbar>(R.id.toolbar)

        super.onViewCreated(view, savedInstanceState)

        profileUseCase = ProfileViewModel(
            ApiRepository(ApiService.Factory.create()),
            router, this
        )
        viewModel = ViewModelProvider(requireActivity())[AccountViewModel::class.java]

        // With no arguments, profileResponse stays null and the fields are left empty.
        arguments?.run {
            profileResponse = getParcelable<ProfileResponse>("response")
        }

        profileResponse?.let { response ->
            requireView().findViewById<TextInputLayout>(R.id.first_name_tl).editText?.setText("${response.firstName}")
            requireView().findViewById<TextInputLayout>(R.id.surname_tl).editText?.setText("${response.lastName}")
            requireView().findViewById<TextInputLayout>(R.id.email_tl).editText?.setText(response.email)
            requireView().findViewById<TextInputLayout>(R.id.phone_number_tl).editText?.setText(response.phone)
            if (response.addressLine1.isNullOrBlank() || response.addressLine2.isNullOrBlank()) {
                requireView().findViewById<TextInputLayout>(R.id.address_tl).editText?.setText("${response.addressLine1}")
            } else {
                requireView().findViewById<TextInputLayout>(R.id.address_tl).editText?.setText("${response.addressLine1}, ${response.addressLine2}")
            }
        }

        // Email is shown read-only and is never read back on Save, so it gets no validator below.
        requireView().findViewById<TextInputLayout>(R.id.email_tl)?.isEnabled = false

        requireView().findViewById<TextInputLayout>(R.id.first_name_tl)?.editText?.addTextWatcher(fieldValidator)

        requireView().findViewById<TextInputLayout>(R.id.surname_tl)?.editText?.addTextWatcher(fieldValidator)

        requireView().findViewById<TextInputLayout>(R.id.phone_number_tl)?.editText?.addTextWatcher(fieldValidator)

        requireView().findViewById<TextInputLayout>(R.id.address_tl)?.editText?.addTextWatcher(fieldValidator)

        // Save starts disabled; only fieldValidator or setProfileImage can enable it.
        requireView().findViewById<Button>(R.id.save_btn).isEnabled = false
        requireView().findViewById<Button>(R.id.save_btn).setOnClickListener {
            // Stays null when the text is not a whole number, for example when it contains spaces
            // or letters.
            var phone: Long? = null
            try {
                phone = requireView().findViewById<TextInputLayout>(R.id.phone_number_tl).getInputText().toLong()
            } catch (e: NumberFormatException) {
            }

            val button = requireView().findViewById<Button>(R.id.save_btn)
            UiUtils.hideKeyboard(requireActivity(), button)

            // showResult dismisses this dialog on every outcome of the update.
            this.progressDialog!!.show()
            profileResponse?.let { response ->
                response.token = this.sessionStore.getToken()!!
                response.firstName = requireView().findViewById<TextInputLayout>(R.id.first_name_tl).getInputText()
                response.lastName = requireView().findViewById<TextInputLayout>(R.id.surname_tl).getInputText()
                response.phone = phone.toString()
                response.addressLine1 = getAddressParts().first
                response.addressLine2 = getAddressParts().second

                profileUseCase?.updateProfile(response, true, viewLifecycleOwner, sessionStore.email)?.observe(viewLifecycleOwner) { response ->
                    if (selectedImageUri != null && response.isSuccess) {
                        profileUseCase?.uploadImage(
                            UploadProfilePhotoRequest(
                                this.sessionStore.getToken(),
                                requireView().findViewById<CircleImageView>(R.id.profile_iv).drawable.toBitmap().toBase64()
                            )
                        )?.observe(viewLifecycleOwner) { response ->
                            showResult(response.isSuccess)
                        }
                    } else {
                        // Errors are joined with ", ". With no errors the message is null and
                        // showResult shows no toast.
                        showResult(response.isSuccess, response.errors?.joinToString())
                    }
                }
            }
        }
        requireView().findViewById<CircleImageView>(R.id.profile_iv).setOnClickListener { view ->
            BottomOptionDialog.Builder(requireContext())
                .setOption1(getString(R.string.take_a_photo)) {
                    // Both options pass the resulting uri to setProfileImage, which updates the
                    // preview and the Save state.
                    imagePicker.launchCamera { uri -> setProfileImage(uri) }
                }
                .setOption2(getString(R.string.choose_from_library)) {
                    imagePicker.pickFromGallery { uri -> setProfileImage(uri) }
                }
                .setTitle(getString(R.string.upload_or_take_photo))
                .build().show()
        }

        // When a save is reported, both shared AccountViewModel flags are set to true for other
        // observers of that view model.
        profileUseCase?.profileSavedResult?.observe(viewLifecycleOwner) {
            if (it) {
                viewModel?.profileLoading?.value = true
                viewModel?.profileSaved?.value = true
            }
        }

        // The image is only fetched when the photo view is not GONE.
        if (requireView().findViewById<CircleImageView>(R.id.profile_iv).visibility != View.GONE) {
            // This scope is not tied to the view lifecycle, so the callback checks that the view
            // still exists before using requireView and requireContext.
            CoroutineScope(Dispatchers.Main).launch {
                ApiRepository(ApiService.Factory.create()).getProfileImage(
                    CommonRequest(
                        this@PersonalInfoFragment.sessionStore.getToken()
                    )
                ).collect() { response ->
                    CoroutineScope(Dispatchers.Main).launch {
                        // An empty body decodes to no bitmap, so the current image is left as it
                        // is.
                        response.byteStream().readBytes().let { dataArray ->
                            (if (dataArray.isNotEmpty()) UiUtils.decodeBitmap(dataArray) else null)?.let { bmp ->
                                if (this@PersonalInfoFragment.view == null) return@launch
                                // override(400) loads at 400 by 400 pixels, and skipMemoryCache
                                // keeps this bitmap out of Glide's memory cache.
                                Glide.with(requireContext())
                                    .load(bmp)
                                    .skipMemoryCache(true)
                                    .centerCrop()
                                    .override(400)
                                    .into(requireView().findViewById<CircleImageView>(R.id.profile_iv))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on every text change of any watched field. Save stays disabled while any field the
     * user emptied is still empty, unless an image is selected.
     */
    private val fieldValidator: (text: String, et: EditText) -> Unit = { text, et ->

        if (TextUtils.isEmpty(text.trim())) {
            // text is empty
            et.setError(
                requireActivity().getString(R.string.empty_field_message),
                AppCompatResources.getDrawable(requireContext(), R.drawable.baseline_error_24)
            )
            // Any blank field sets the error and records its id, whatever other fields hold.
            fieldError = true
            emptiedFields.add(et.id)
        }

        if (!TextUtils.isEmpty(et.text?.trim()) && !TextUtils.isEmpty(et.text?.trim().toString())) {
            // Once this field has text again, its id is removed, and the error stays only if other
            // recorded fields are still blank.
            emptiedFields.remove(et.id)
            fieldError = emptiedFields.isNotEmpty()
        }

        if (selectedImageUri != null) fieldError = false

        requireView().findViewById<Button>(R.id.save_btn).isEnabled = !fieldError
    }

    /**
     * Returns the two address lines written into profileResponse on Save. The input is read again
     * for each check and split.
     */
    fun getAddressParts(): Pair<String, String> {
        // Splits at the first comma only. "1 Main St, Apt 2, Town" gives ("1 Main St", " Apt 2, Town"):
        // the second part keeps its leading space.
        return if (requireView().findViewById<TextInputLayout>(R.id.address_tl).getInputText().contains(",")) {
            Pair(
                requireView().findViewById<TextInputLayout>(R.id.address_tl).getInputText().split(",")[0],
                requireView().findViewById<TextInputLayout>(R.id.address_tl).getInputText().split(",", limit = 2)[1]
            )
        } else {
            Pair(
                requireView().findViewById<TextInputLayout>(R.id.address_tl).getInputText(),
                ""
            )
        }
    }

    /**
     * Ends a save attempt started by the Save button, closing the progress dialog shown there.
     */
    fun showResult(success: Boolean, message: String? = null) {
        progressDialog!!.dismiss()
        if (success) {
            // Save is turned off after success; the next text change or photo pick turns it back
            // on.
            requireView().findViewById<Button>(R.id.save_btn).isEnabled = false
            showSuccessDialog()
        } else {
            // A failure without a message only closes the progress dialog.
            message?.let {
                android.widget.Toast.makeText(requireActivity(), it, android.widget.Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    fun setProfileImage(uri: Uri?) {
        // A null uri disables Save and loads an empty string into the photo view.
        requireView().findViewById<Button>(R.id.save_btn).isEnabled = uri != null
        selectedImageUri = uri
        requireView().findViewById<CircleImageView>(R.id.profile_iv).loadImage(uri?.toString() ?: "")
    }

    fun showSuccessDialog() {
        // Despite its name, this holds the AlertDialog returned by create(), so it is configured
        // and shown directly.
        val dialogBuilder = AlertDialog.Builder(requireContext()).create()
        val inflater = LayoutInflater.from(requireContext())
        val dialogView = inflater.inflate(R.layout.operation_done_dialog, null)
        dialogBuilder.apply {
            setView(dialogView)
            // A transparent window background means only the inflated layout's own shape is
            // visible.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setCancelable(true)
            setCanceledOnTouchOutside(true)
            show()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.personal_info_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * BaseFragment reads this to learn that the toolbar does not overlay this screen's content.
     */
    override fun isOverlayToolbar(): Boolean {
        return false
    }
}
