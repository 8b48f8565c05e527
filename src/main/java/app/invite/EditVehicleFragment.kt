/*
 * Shows a modal form that is prefilled from a vehicle passed in the fragment arguments, lets the
 * user edit its fields and pick a new photo, and saves the changes through VehicleDetailViewModel.
 * onViewCreated fills the fields, applies the server's editability flags and wires the listeners.
 * The VIN watcher normalizes the typed text, and updateSubmitButton enables Continue only for a
 * 17-character VIN. submitUpdate sends the detail update; onUpdateResponse then starts a photo
 * upload when photoUri is set, and showResult opens the success screen and dismisses. photoUri and
 * vehicleDetail carry state from the photo dialog and prefill step into these later requests.
 */
package app.invite

import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.core.graphics.drawable.toBitmap
import androidx.core.os.bundleOf
import app.datetime.ImagePickerHelper
import app.datetime.IntentKeys
import app.datetime.encodeBitmapToBase64 as toEncodedString
import app.datetime.toRequestToken
import app.ui.BottomOptionDialog
import app.ui.addTextWatcher
import app.ui.getInputText
import app.ui.loadImageUri
import app.ui.loadImageUrl
import app.ui.setInputText
import app.ui.setReadOnly
import app.ui.fragments.BaseModalFragment
import com.google.android.material.textfield.TextInputLayout
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.CommonResponse
import com.octo.mbcd.consumer.api.requestobject.UpdateVehicleDetailRequest
import com.octo.mbcd.consumer.api.requestobject.UploadVehiclePhotoRequest
import com.octo.mbcd.consumer.model.UpdateVehicleDetailResponse
import com.octo.mbcd.consumer.model.VehicleDetailResponse
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.SuccessFragment
import com.octo.mbcd.consumer.ui.fragment.garage.GarageFragment
import viewmodel.VehicleDetailViewModel
import java.util.Locale

class EditVehicleFragment : BaseModalFragment(
    isShownInContainer = true
) {

    /**
     * Registered with the fragment in onCreate, before any view exists; its camera and gallery
     * callbacks are what set photoUri.
     */
    private val photoPicker = ImagePickerHelper()
    /**
     * Stays null unless a photo was taken or chosen; non-null makes onUpdateResponse follow a
     * successful detail update with a photo upload.
     */
    private var photoUri: android.net.Uri? = null
    /**
     * Read from the VEHICLE_DETAIL argument; its consumerVehicleId identifies the vehicle in both
     * requests and is sent as null when no argument was given.
     */
    var vehicleDetail: VehicleDetailResponse? = null
    private var viewModel: VehicleDetailViewModel? = null
    /**
     * Each accessor looks its view up again through requireView() on every use, so these can only
     * be read while the fragment's view exists.
     */
    private val brand_tl get() = requireView().findViewById<TextInputLayout>(R.id.brand_tl)
    private val color_tl get() = requireView().findViewById<TextInputLayout>(R.id.color_tl)
    private val continue_btn get() = requireView().findViewById<Button>(R.id.continue_btn)
    private val model_tl get() = requireView().findViewById<TextInputLayout>(R.id.model_tl)
    private val nick_tl get() = requireView().findViewById<TextInputLayout>(R.id.nick_tl)
    private val odometer_tl get() = requireView().findViewById<TextInputLayout>(R.id.odometer_tl)
    private val plate_tl get() = requireView().findViewById<TextInputLayout>(R.id.plate_tl)
    private val vehicle_iv get() = requireView().findViewById<ImageView>(R.id.vehicle_iv)
    private val vin_tl get() = requireView().findViewById<TextInputLayout>(R.id.vin_tl)
    private val year_tl get() = requireView().findViewById<TextInputLayout>(R.id.year_tl)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        photoPicker.register(this)
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.edit_vehicle_fragment, container, false)

    }
    /**
     * Traced by VIN length: 0 gives no error and a disabled button, 10 gives the error and a
     * disabled button, 17 gives no error and an enabled button, and more than 17 clears the error
     * but keeps the button disabled.
     */
    fun updateSubmitButton() {

        val len = vin_tl.getInputText().length
        if (len in 1..16) {
            vin_tl.setError(getString(R.string.vin_must_be_17_characters))
            vin_tl.setErrorEnabled(true)
        } else {
            vin_tl.setError(null)
            vin_tl.setErrorEnabled(false)
        }

        continue_btn.setEnabled(!TextUtils.isEmpty(vin_tl.getInputText()) && vin_tl.getInputText().length == 17)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindToolbar(view.findViewById(R.id.toolbar))
        // Created here rather than in onCreate, so submitUpdate's calls through viewModel do
        // nothing before the view is set up.
        viewModel = VehicleDetailViewModel(ApiRepository(ApiService.Factory.create()), getComponent(), this)
        arguments?.let { args ->
            vehicleDetail = args.getParcelable(VEHICLE_DETAIL)
            vehicleDetail?.let { vehicle ->
                vin_tl.setInputText(vehicle.vin)
                brand_tl.setInputText(vehicle.make)
                model_tl.setInputText(vehicle.model)
                year_tl.setInputText(vehicle.year.toString())
                plate_tl.setInputText(vehicle.plateNumber)
                color_tl.setInputText(vehicle.colour)
                nick_tl.setInputText(vehicle.nickName)
                // For a value such as "12345 km" the field gets "12345" and the hint ends in "
                // (km)"; a value without a space makes index 1 throw, leaving the field empty with
                // its default hint.
                try{
                    // The display value is the reading followed by its unit, separated by a space
                    val reading = vehicle.odometerForDisplay.split(" ")[0]
                    val unit = vehicle.odometerForDisplay.split(" ")[1]
                    odometer_tl.setInputText(reading)
                    odometer_tl.setHint(getString(R.string.odometer) + " (" + unit + ")")
                } catch (e:Exception) {}

                // The odometer and VIN fields follow the server's enable flags, while make, model
                // and year stay enabled but may be read-only.
                odometer_tl.setEnabled(vehicle.enableOdometerEdit)

                brand_tl.setReadOnly(vehicle.showMakeReadOnly)
                model_tl.setReadOnly(vehicle.showModelReadOnly)
                year_tl.setReadOnly(vehicle.showYearReadOnly)
                vin_tl.setEnabled(vehicle.enableVINEdit)

                vehicle_iv.loadImageUrl(vehicle.image)
            }
        }
        // The returned watcher is kept so onVinChanged can detach it while it rewrites the text;
        // otherwise its own replace would call it again.
        vinWatcher = vin_tl.addTextWatcher(onVinChanged)
        odometer_tl.addTextWatcher(onOdometerChanged)
        vehicle_iv?.setOnClickListener { showPhotoDialog(it) }
        continue_btn.setOnClickListener { submitUpdate(it) }
        // Adds the length error when the user leaves a partly typed VIN.
        vin_tl?.editText?.setOnFocusChangeListener { v, hasFocus -> onVinFocusChanged(v, hasFocus) }


        // Run once after prefilling so a stored 17-character VIN enables Continue at once.
        updateSubmitButton()

    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun showError(message: String) {
        super.showError(message)


    }

    /**
     * Both options store the chosen Uri and preview it in vehicle_iv; the later upload encodes
     * that preview, not the file behind photoUri.
     */
    private fun showPhotoDialog(view: View?) {
        BottomOptionDialog.Builder(requireContext())
            .setOption1(getString(R.string.take_a_photo)) {

                photoPicker.launchCamera { uri ->
                    photoUri = uri
                    vehicle_iv.loadImageUri(uri.toString())
                }
            }
            .setOption2(getString(R.string.choose_from_library)) {
                photoPicker.pickFromGallery { uri ->
                    photoUri = uri
                    vehicle_iv.loadImageUri(uri.toString())
                }
            }
            .setTitle(getString(R.string.upload_or_take_photo))
            .build()
            .show()
    }

    private fun submitUpdate(view: View?) {

        // Hidden again by showResult or by the failure branch of onUpdateResponse.
        loadingDialog!!.showLoading()

        // Nickname, colour and plate are trimmed; odometer and VIN are sent as typed, the VIN
        // already normalized by the watcher. Observing on viewLifecycleOwner stops the callback
        // once the view is destroyed.
        viewModel?.updateVehicleDetail(
            UpdateVehicleDetailRequest(
                getNavigator().toRequestToken(),
                vehicleDetail?.consumerVehicleId,
                nick_tl.getInputText().trim(),
                color_tl.getInputText().trim(),
                plate_tl.getInputText().trim(),
                odometer_tl.getInputText(),
                vin_tl.getInputText()
            )
        )?.observe(viewLifecycleOwner) { response -> onUpdateResponse(response) }
    }

    private fun onUpdateResponse(response: UpdateVehicleDetailResponse) {
        // The photo upload starts only after the detail update succeeds. In that branch the
        // loading dialog stays up until onPhotoUploadResponse reaches showResult.
        if (photoUri == null || !response.isSuccess) {
            loadingDialog!!.hideLoading()
            showResult(response.isSuccess)
        } else {
            viewModel?.uploadVehiclePhoto(
                UploadVehiclePhotoRequest(
                    getNavigator(requireActivity()).toRequestToken(),
                    vehicleDetail?.consumerVehicleId,
                    vehicle_iv.drawable.toBitmap().toEncodedString()
                )
            )?.observe(viewLifecycleOwner) { response -> onPhotoUploadResponse(response)  }
        }
    }

    /**
     * Reached only after the detail update succeeded, so the upload's result alone decides the
     * outcome shown.
     */
    private fun onPhotoUploadResponse(response: CommonResponse) {
        showResult(response.isSuccess)
    }
    /**
     * On failure only the loading dialog is hidden and the form stays open for another try. On
     * success the success screen is shown and this modal dismissed; its back action refreshes
     * MainActivity and shows the garage.
     */
    fun showResult(success: Boolean) {
        loadingDialog!!.hideLoading()
        if (success) {
            val successFragment = SuccessFragment().apply {
                val args = bundleOf(

                    IntentKeys.titleKey to this@EditVehicleFragment.getString(
                        R.string.vehicle_information_update
                    ),
                    "button_text" to this@EditVehicleFragment.getString(
                        R.string.back_to_garage
                    )
                )
                arguments = args
                setBackPressAction { activity ->
                    (activity as? MainActivity)?.refreshState()
                    (activity as? MainActivity)?.showFragment(GarageFragment(), true)
                }
            }

            (activity as? MainActivity)?.showFragment(successFragment, true)
            dismiss()
        }
    }

    /**
     * Only turns the error on; it is cleared by updateSubmitButton on the next text change.
     */
    private fun onVinFocusChanged(view: View?, hasFocus: Boolean) {
        if (!hasFocus && vin_tl.getInputText().length < 17 && vin_tl.getInputText().length > 0) {
            vin_tl.setError(getString(R.string.vin_must_be_17_characters))
            vin_tl.setErrorEnabled(true)
        }
    }


    private var vinWatcher: TextWatcher? = null

    // Keeps only letters and digits in the VIN, upper-cased
    private var onVinChanged: (Editable?) -> Unit = {
        vin_tl?.editText?.removeTextChangedListener(vinWatcher)
        it?.apply {
            // Captured before replace, which changes the length, so the whole original text is
            // replaced.
            val length = length
            replace(
                0,
                length,
                toString().filter { it.isLetterOrDigit() }.uppercase(Locale.ROOT)
            )
        }
        updateSubmitButton()
        vin_tl?.editText?.addTextChangedListener(vinWatcher)
    }


    /**
     * Re-checks the button on odometer edits, although its state depends only on the VIN.
     */
    private var onOdometerChanged: (Editable?) -> Unit = {
        updateSubmitButton()
    }

    companion object {
        /**
         * Argument key under which callers pass the VehicleDetailResponse to prefill the form.
         */
        const val VEHICLE_DETAIL = "VEHICLE_DETAIL"

    }
}
