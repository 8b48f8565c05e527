/*
 * Collects a vehicle's VIN and details inside ScanVehicleVINActivity, then saves them through the
 * API. The screen has two steps: a VIN step (sv_vin) and a details step (ll_vehicle_details).
 * setFormVisible switches between them, and both onNextClicked and onBackPressed read that
 * visibility to decide what to do. The Next button's enabled state is recomputed from VIN length
 * by updateNextButtonState, which every text watcher and spinner listener calls. Saving creates a
 * vehicle in scan mode or updates the host's existing vehicle id; if a photo was captured or
 * picked, its preview is Base64-encoded and uploaded afterwards, and finishVehicleSave moves on to
 * VehicleVINDoneFragment.
 */
package com.octo.mbcd.consumer.ui.fragment.vehicle_vin

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.toBitmap
import androidx.core.view.isVisible
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.ManuallyCreateVehicleRequest
import com.octo.mbcd.consumer.api.requestobject.UpdateVehicleDetailRequest
import com.octo.mbcd.consumer.api.requestobject.UploadVehiclePhotoRequest
import com.octo.mbcd.consumer.api.requestobject.VehicleMakeRequest
import com.octo.mbcd.consumer.api.requestobject.VehicleMakeYearsRequest
import com.octo.mbcd.consumer.api.requestobject.VehicleModelsRequest
import com.octo.mbcd.consumer.model.VehicleMakeResponse
import com.octo.mbcd.consumer.model.VehicleModelsResponse
import com.octo.mbcd.consumer.ui.activity.ScanVehicleVINActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.view.CornerRoundImageView
import java.io.File
import app.ble.Logger as EventLogger
import app.datetime.ConfirmDialog
import app.datetime.UiUtils
import app.ui.BottomOptionDialog
import app.datetime.encodeBitmapToBase64
import viewmodel.InstallPresenter
import viewmodel.VehicleDetailViewModel
import app.ui.getInputText
import app.ui.loadImage
import app.ui.setInputText
import app.ui.showIf

class InsertVehicleVINFragment : BaseFragment() {

    /**
     * Display lists backing the three spinner adapters. Index 0 is always a placeholder string, so
     * item i of the matching data list sits at spinner position i + 1.
     */
    private var vehicleBrandNames: ArrayList<String>? = null
    private var vehicleYearNames: ArrayList<String>? = null
    private var vehicleModelNames: ArrayList<String>? = null
    /**
     * Data lists parallel to the display lists, without the placeholder; spinner listeners index
     * them with position - 1.
     */
    private var makeList: ArrayList<VehicleMakeResponse>? = null
    private var yearList: ArrayList<Int>? = null
    private var modelList: ArrayList<VehicleModelsResponse>? = null
    private var brandAdapter: ArrayAdapter<String>? = null
    private var yearAdapter: ArrayAdapter<String>? = null
    private var modelAdapter: ArrayAdapter<String>? = null
    private var selectedMake: VehicleMakeResponse? = null
    private var selectedModel: VehicleModelsResponse? = null
    private var vehicleViewModel: InstallPresenter? = null
    /**
     * True only when the host supplied a non-empty VIN, a non-empty tag and a vehicle detail; it
     * loosens the Next button rule and makes the fields fill from that detail.
     */
    private var hasVehicleDetails: Boolean = false
    /**
     * Copied from the host's isVinScanRequired once in onViewCreated; it selects the create path
     * on save and which fields are shown or editable.
     */
    private var isScanMode: Boolean = false
    private var photoViewModel: VehicleDetailViewModel? = null
    /**
     * Set by a camera capture or a gallery pick and cleared on delete or a failed capture; a
     * non-null value is what makes a save upload a photo.
     */
    private var photoUri: Uri? = null
    /**
     * Host activity cast once in onViewCreated; most later code dereferences it with !!, so it
     * must be assigned before those calls.
     */
    private var scanActivity: ScanVehicleVINActivity? = null

    companion object {
        private val logTag = InsertVehicleVINFragment::class.java.simpleName
    }

    /**
     * Proceeds only if every requested permission was granted; on a denial nothing else happens
     * here.
     */
    private val cameraPermissionLauncher: androidx.activity.result.ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions.values.all { it }) createPhotoFile()
    }

    /**
     * Used only below Android Q, where reading the gallery needs READ_EXTERNAL_STORAGE; the picker
     * opens only if it was granted.
     */
    private val storagePermissionLauncher: androidx.activity.result.ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions.values.all { it }) pickImageLauncher.launch("image/*")
    }

    /**
     * A cancelled or failed capture restores the upload button and hides the preview. The photoUri
     * assigned for the capture is cleared.
     */
    private val takePhotoLauncherContract = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) {
            // photoUri was assigned in createPhotoFile before the camera launched, so on success
            // it points at the file the camera just wrote.
            photoUri?.let {
                showPhotoPreview()
                requireView().findViewById<CornerRoundImageView>(R.id.iv_photo_uploaded).loadImage(it.toString())
            }
        } else {
            showManualFormFromPicker()
            photoUri = null
        }
    }

    /**
     * A null uri means the user left the picker without choosing, so the upload button comes back;
     * a chosen uri becomes photoUri and is shown in the preview.
     */
    private val pickImageLauncher: androidx.activity.result.ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            photoUri = uri
            showPhotoPreview()
            requireView().findViewById<CornerRoundImageView>(R.id.iv_photo_uploaded).loadImage(uri.toString())
        } else {
            showManualFormFromPicker()
        }
    }

    /**
     * Stays -1 until a year is chosen in the year spinner; it is sent as the year in the models
     * request.
     */
    private var selectedYear = -1

    override fun onCreateView(inflater: android.view.LayoutInflater, container: android.view.ViewGroup?, savedInstanceState: android.os.Bundle?): android.view.View {
        return inflater.inflate(R.layout.fragment_input_vehicle_vin_manually, container, false)
    }

    /**
     * Order matters: fields and step visibility are set first, setupSpinners must run before
     * loadVehicleMakes because the makes callback writes into the lists and adapter it creates,
     * and the text watchers are attached before the fields are filled so that filling them
     * refreshes the Next button.
     */
    @SuppressLint("DefaultLocale")
    override fun onViewCreated(view: android.view.View, savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        vehicleViewModel = InstallPresenter(
            ApiRepository(ApiService.create()),
            baseActivity.roomDataBase,
            this,
        )
        photoViewModel = VehicleDetailViewModel(
            ApiRepository(ApiService.create()),
            router,
            this,
        )

        // The cast fails unless the fragment is hosted by ScanVehicleVINActivity.
        scanActivity = requireActivity() as ScanVehicleVINActivity
        isScanMode = scanActivity!!.isVinScanRequired()
        // Example: a VIN and a vehicle detail but an empty tag gives false, so the strict
        // 17-character rule applies and the make list may be fetched.
        hasVehicleDetails = !TextUtils.isEmpty(scanActivity!!.getVin()) && !TextUtils.isEmpty(scanActivity!!.getTag()) && scanActivity!!.getVehicleDetail() != null
        setFieldsEditable(hasVehicleDetails)
        setFormVisible(false)
        // A scanned VIN is written into et_vin, which runs vinTextWatcher, so it is normalised and
        // the button state refreshed; a null result clears the field.
        scanActivity!!.onScannerResult {
            requireView().findViewById<TextInputEditText>(R.id.et_vin).setText(it ?: "")
        }
        updateNextButtonState()
        setupClickListeners()
        attachTextWatchers()
        setupSpinners()
        // With details present, loadVehicleMakes fills the fields instead, so the fill happens
        // once on either path.
        if (!hasVehicleDetails) setSelectedFromScan()
        loadVehicleMakes(hasVehicleDetails)
        // Flags a short VIN only when focus leaves a field holding 1 to 16 characters; an empty
        // field is not flagged, and the error is cleared later by updateNextButtonState when the
        // text changes.
        requireView().findViewById<TextInputEditText>(R.id.et_vin).setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && requireView().findViewById<TextInputEditText>(R.id.et_vin).text!!.toString().length < 17 && requireView().findViewById<TextInputEditText>(R.id.et_vin).text!!.toString().length > 0) {
                requireView().findViewById<TextInputLayout>(R.id.til_vin).error = getString(R.string.vin_must_be_17_characters)
                requireView().findViewById<TextInputLayout>(R.id.til_vin).isErrorEnabled = true
            }
        }
    }

    /**
     * Copies the host's vehicle detail into the form; does nothing if there is no detail. Each
     * setText fires the attached watchers.
     */
    private fun setSelectedFromScan(){
        if(scanActivity != null && scanActivity!!.getVehicleDetail() != null) {
            val detail = scanActivity!!.getVehicleDetail()
            requireView().findViewById<TextInputEditText>(R.id.et_vin).setText(detail!!.vin)
            requireView().findViewById<TextInputEditText>(R.id.et_year).setText(detail.year.toString())
            requireView().findViewById<TextInputEditText>(R.id.et_model).setText(detail.model)
            requireView().findViewById<TextInputEditText>(R.id.et_brand).setText(detail.make)
            requireView().findViewById<TextInputEditText>(R.id.et_registration_plate).setText(detail.plateNumber)
            requireView().findViewById<TextInputEditText>(R.id.et_vehicle_color).setText(detail.colour)
            requireView().findViewById<TextInputEditText>(R.id.et_nick_name).setText(detail.nickName)
            // Example: "12345 km" fills the odometer with "12345" and sets the hint to the
            // odometer label plus " (km)". A value with no space throws at the unit split, which
            // is caught, so the odometer field and hint are left unchanged.
            try {
                // Display value is "<amount> <unit>"
                val odometer = detail.odometerForDisplay.split(" ")[0]
                val unit = detail.odometerForDisplay.split(" ")[1]
                requireView().findViewById<TextInputLayout>(R.id.til_odometer).setInputText(odometer)
                requireView().findViewById<TextInputLayout>(R.id.til_odometer).hint = getString(com.octo.mbcd.consumer.R.string.odometer) + " ($unit)"
            } catch (exception: Exception) {

            }
        }
    }

    /**
     * Upload and edit both open the same picker; the scan icon only opens the scanner when the
     * camera permission is already held.
     */
    private fun setupClickListeners() {
        requireView().findViewById<ImageView>(R.id.iv_scan_vin).setOnClickListener {
            onCameraClicked()
        }
        requireView().findViewById<LinearLayout>(R.id.ll_where_is_vin).setOnClickListener {
            showWhereToFindVinSheet()
        }

        requireView().findViewById<Button>(R.id.bt_next).setOnClickListener {
            onNextClicked()
        }
        requireView().findViewById<LinearLayout>(R.id.ll_upload_photo).setOnClickListener {
            showPhotoPickerDialog()
        }
        requireView().findViewById<ImageView>(R.id.iv_edit_photo).setOnClickListener {
            showPhotoPickerDialog()
        }
        requireView().findViewById<ImageView>(R.id.iv_delete_photo).setOnClickListener {
            onDeleteImageClicked()
        }
    }
    /**
     * Asks for confirmation first; only the positive button clears the photo, and cancel leaves it
     * in place.
     */
    private fun onDeleteImageClicked() {
        ConfirmDialog.Builder(requireActivity())
            .setCancelable(false)
            .setTitle(getString(com.octo.mbcd.consumer.R.string.delete_photo_title))
            .setPositiveButton(getString(com.octo.mbcd.consumer.R.string.yes_delete), object : ConfirmDialog.PositiveListener {
                override fun onPositiveClick(dialog: AlertDialog) {
                    super.onPositiveClick(dialog)
                    // User chose Delete - remove image
                    showManualFormFromPicker()
                    // Clearing photoUri is what stops a later save from attaching or uploading the
                    // image.
                    photoUri = null
                    requireView().findViewById<CornerRoundImageView>(R.id.iv_photo_uploaded).setImageURI(null)
                }
            })
            .setNegativeButton(getString(com.octo.mbcd.consumer.R.string.cancel), object : ConfirmDialog.NegativeListener {})
            .build()
            .show()
    }
    /**
     * Without the permission this only requests it with the host's request code through
     * ActivityCompat, so the result goes to the activity, not to the fragment's launchers.
     */
    private fun onCameraClicked(){
        if (ContextCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            scanActivity!!.showScanner(true)
        } else {
            ActivityCompat.requestPermissions(
                requireActivity(),
                arrayOf(android.Manifest.permission.CAMERA),
                ScanVehicleVINActivity.cameraRequestCode
            )
        }
    }
    /**
     * The first press on the VIN step only moves to the details step; a press on the details step
     * saves by one of three paths.
     */
    private fun onNextClicked() {

        UiUtils.hideKeyboard(requireActivity(), requireView().findViewById<Button>(R.id.bt_next))

        if (requireView().findViewById<ScrollView>(R.id.sv_vin).visibility == View.VISIBLE) {
            setFormVisible(true)
        } else if (requireView().findViewById<LinearLayout>(R.id.ll_vehicle_details).isVisible) {
            // Scan mode creates a new vehicle from the til_ inputs; the photo is added as Base64
            // taken from the preview drawable, not read from photoUri.
            if (scanActivity?.isVinScanRequired() == true) {
                val request = ManuallyCreateVehicleRequest(
                    sessionStore.getAccessToken(),
                    requireView().findViewById<TextInputLayout>(R.id.til_nick_name).getInputText(),
                    requireView().findViewById<TextInputLayout>(R.id.til_vehicle_color).getInputText(),
                    requireView().findViewById<TextInputLayout>(R.id.til_registration_plate).getInputText(),
                    requireView().findViewById<TextInputLayout>(R.id.til_vin).getInputText(),
                    requireView().findViewById<TextInputLayout>(R.id.til_odometer).getInputText(),
                )
                if (photoUri != null)
                    request.image = requireView().findViewById<CornerRoundImageView>(R.id.iv_photo_uploaded).drawable.toBitmap().encodeBitmapToBase64()
                createManualVehicle(request)
            } else if (scanActivity!!.getConsumerVehicleId() != -1) {
                val nickName = requireView().findViewById<TextInputEditText>(R.id.et_nick_name).text!!.trim().toString()
                val colour = requireView().findViewById<TextInputEditText>(R.id.et_vehicle_color).text!!.trim().toString()
                val plateNumber = requireView().findViewById<TextInputEditText>(R.id.et_registration_plate).text!!.trim().toString()
                val vin = requireView().findViewById<TextInputEditText>(R.id.et_vin).text!!.trim().toString()
                val odometer = requireView().findViewById<TextInputEditText>(R.id.et_odometer).text!!.trim().toString()
                progressDialog!!.show()
                vehicleViewModel?.let { viewModel ->
                    viewModel.updateVehicleDetail(
                        UpdateVehicleDetailRequest(
                            sessionStore.getAccessToken(),
                            scanActivity!!.getConsumerVehicleId(),
                            nickName,
                            colour,
                            plateNumber,
                            odometer,
                            vin
                        )
                    )?.observe(viewLifecycleOwner) { result ->
                        EventLogger.log("vehicle added by scan. (VIN: ${requireView().findViewById<TextInputLayout>(R.id.til_vin).getInputText()})")
                        // Without a photo the update result decides success; with a photo, success
                        // is decided by the upload result instead.
                        if (photoUri == null) {
                            finishVehicleSave(result.isSuccess)
                        } else {
                            uploadVehiclePhoto(scanActivity!!.getConsumerVehicleId())
                        }
                    }
                }
            } else {
                // With no scan mode and no vehicle id nothing is saved, and the flow goes straight
                // to the done screen.
                scanActivity!!.replaceFragment(scanActivity!!.getContainerId()!!, VehicleVINDoneFragment())
            }
        }
    }

    /**
     * Runs after every VIN, field or spinner change, so the VIN error and the Next button always
     * reflect the current text.
     */
    private fun updateNextButtonState() {
        val vinLength = requireView().findViewById<TextInputEditText>(R.id.et_vin).text!!.toString().length
        // Example: 10 characters shows the error; 0 characters or 17 or more clears it. An
        // 18-character VIN shows no error but still leaves Next disabled under the 17-character
        // rule.
        if(vinLength in 1..16) {
            requireView().findViewById<TextInputLayout>(R.id.til_vin).error = getString(R.string.vin_must_be_17_characters)
            requireView().findViewById<TextInputLayout>(R.id.til_vin).isErrorEnabled = true
        } else {
            requireView().findViewById<TextInputLayout>(R.id.til_vin).error = null
            requireView().findViewById<TextInputLayout>(R.id.til_vin).isErrorEnabled = false
        }
        // Scan mode and the no-details case need exactly 17 characters; with host details in
        // non-scan mode any non-blank VIN enables Next.
        requireView().findViewById<Button>(R.id.bt_next).isEnabled = if(scanActivity != null && scanActivity!!.isVinScanRequired()) {
            !TextUtils.isEmpty(requireView().findViewById<TextInputEditText>(R.id.et_vin).text!!.trim()) && requireView().findViewById<TextInputEditText>(R.id.et_vin).text!!.toString().length == 17
        } else {
            if(hasVehicleDetails){
                !TextUtils.isEmpty(requireView().findViewById<TextInputEditText>(R.id.et_vin).text!!.trim())
            } else {
                !TextUtils.isEmpty(requireView().findViewById<TextInputEditText>(R.id.et_vin).text!!.trim()) && requireView().findViewById<TextInputEditText>(R.id.et_vin).text!!.toString().length == 17
            }
        }
    }

    /**
     * The makeEditable argument is not read; the layout depends only on isScanMode and the host's
     * detail flags.
     */
    private fun setFieldsEditable(makeEditable: Boolean) {
        if(isScanMode){
            requireView().findViewById<ImageView>(R.id.iv_scan_vin).visibility = View.VISIBLE
            requireView().findViewById<TextInputLayout>(R.id.til_year).visibility = View.GONE
            requireView().findViewById<TextInputLayout>(R.id.til_brand).visibility = View.GONE
            requireView().findViewById<TextInputLayout>(R.id.til_model).visibility = View.GONE
            requireView().findViewById<TextInputEditText>(R.id.et_vin).isEnabled = true
        } else {

            // Outside scan mode VIN, year, brand and model are read-only. Each year, brand and
            // model row is shown only if the detail sets its flag, and the odometer is editable
            // only if the detail allows it. With no detail, all three rows are hidden and the
            // odometer is disabled.
            requireView().findViewById<ImageView>(R.id.iv_scan_vin).visibility = View.GONE
            val detail = scanActivity?.getVehicleDetail()
            requireView().findViewById<TextInputLayout>(R.id.til_year).showIf(detail != null && detail.showYearReadOnly )
            requireView().findViewById<TextInputLayout>(R.id.til_brand).showIf(detail != null && detail.showMakeReadOnly )
            requireView().findViewById<TextInputLayout>(R.id.til_model).showIf(detail != null && detail.showModelReadOnly )
            requireView().findViewById<TextInputEditText>(R.id.et_vin).isEnabled = false
            requireView().findViewById<TextInputEditText>(R.id.et_year).isEnabled = false
            requireView().findViewById<TextInputEditText>(R.id.et_brand).isEnabled = false
            requireView().findViewById<TextInputEditText>(R.id.et_model).isEnabled = false
            requireView().findViewById<TextInputEditText>(R.id.et_odometer).isEnabled = detail != null && detail.enableOdometerEdit
        }
    }

    /**
     * The VIN gets its own normalising watcher; the other fields only refresh the button state.
     */
    private fun attachTextWatchers() {
        requireView().findViewById<TextInputEditText>(R.id.et_vin).addTextChangedListener(vinTextWatcher)
        requireView().findViewById<TextInputEditText>(R.id.et_year).addTextChangedListener(textWatcher)
        requireView().findViewById<TextInputEditText>(R.id.et_brand).addTextChangedListener(textWatcher)
        requireView().findViewById<TextInputEditText>(R.id.et_model).addTextChangedListener(textWatcher)
        requireView().findViewById<TextInputEditText>(R.id.et_odometer).addTextChangedListener(textWatcher)
    }

    /**
     * With host details the form is filled from them. In scan mode nothing is fetched. Otherwise
     * the make list is fetched and the brand spinner rebuilt.
     */
    private fun loadVehicleMakes(hasVehicleDetails: Boolean) {

        if (hasVehicleDetails) {
            setSelectedFromScan()
        } else if (!isScanMode)
            InstallPresenter(ApiRepository(ApiService.create()), baseActivity.roomDataBase,this).vehicleMakes(
                VehicleMakeRequest(
                    sessionStore.getAccessToken()
                )
            ).observe(viewLifecycleOwner) { list ->
                makeList = list
                // Clears and refills the same list object the brand adapter holds, keeping the
                // placeholder at index 0 so that make i sits at position i + 1.
                vehicleBrandNames!!.clear()
                vehicleBrandNames!!.add(getString(R.string.vehicle_brand))
                makeList!!.forEach { vehicleBrandNames!!.add(it.name) }
                brandAdapter!!.notifyDataSetChanged()
            }
    }

    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable) {
            updateNextButtonState()
        }
    }

    /**
     * Strips every character that is not a letter or digit and upper-cases the rest, e.g. "ab-12
     * c" becomes "AB12C", so the length checks count only those characters.
     */
    private val vinTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {}
        override fun onTextChanged(
            s: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {}

        override fun afterTextChanged(s: Editable?) {
            // The watcher is detached first because replace edits the same Editable and would
            // otherwise call this method again; it is re-attached at the end.
            requireView().findViewById<TextInputEditText>(R.id.et_vin).removeTextChangedListener(this)

            s?.let {
                val originalLength = it.length
                val uppercaseString = s.toString()
                    .filter { char -> char.isLetterOrDigit() } // allow only letters & digits
                    .uppercase()
                it.replace(0, originalLength, uppercaseString)
            }

            updateNextButtonState()
            requireView().findViewById<TextInputEditText>(R.id.et_vin).addTextChangedListener(this)
        }
    }

    /**
     * Creates every list and adapter before any listener or fetch can use them. The adapters keep
     * these exact list objects, so later code must clear and refill them rather than replace them.
     */
    private fun setupSpinners() {
        vehicleBrandNames = ArrayList()
        vehicleYearNames = ArrayList()
        vehicleModelNames = ArrayList()

        makeList = ArrayList()
        yearList = ArrayList()
        modelList = ArrayList()

        vehicleBrandNames!!.add(getString(R.string.vehicle_brand))


        vehicleYearNames!!.add(getString(R.string.vehicle_year))

        vehicleModelNames!!.add(getString(R.string.vehicle_model))

        brandAdapter =
            ArrayAdapter(requireActivity(), R.layout.item_spinner, vehicleBrandNames as ArrayList<String>)

        yearAdapter =
            ArrayAdapter(requireActivity(), R.layout.item_spinner, vehicleYearNames as ArrayList<String>)
        modelAdapter =
            ArrayAdapter(requireActivity(), R.layout.item_spinner, vehicleModelNames as ArrayList<String>)

        brandAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        yearAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        modelAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<AppCompatSpinner>(R.id.sp_brand).adapter = brandAdapter
        requireView().findViewById<AppCompatSpinner>(R.id.sp_year).adapter = yearAdapter
        requireView().findViewById<AppCompatSpinner>(R.id.sp_model).adapter = modelAdapter

        // Position 0 of each spinner is the placeholder entry
        requireView().findViewById<AppCompatSpinner>(R.id.sp_brand)
            .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            // Choosing a brand fetches its years and rebuilds the year spinner; selecting the
            // placeholder fetches nothing but still refreshes the button.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position > 0) {
                    setSelectedMake(makeList!![position - 1])
                    Log.d(logTag,"makeId: ${selectedMake!!.makeId}")
                    InstallPresenter(ApiRepository(ApiService.create()), baseActivity.roomDataBase, this@InsertVehicleVINFragment).vehicleMakesYear(
                        VehicleMakeYearsRequest(
                            sessionStore.getAccessToken(), selectedMake!!.makeId
                        )
                    ).observe(viewLifecycleOwner) { list ->
                        setYearList(list)
                        // Rebuilds the year display list in place from yearList, with the
                        // placeholder first.
                        vehicleYearNames!!.clear()
                        vehicleYearNames!!.add(getString(R.string.vehicle_year))
                        yearList!!.forEach { vehicleYearNames!!.add(it.toString()) }
                        yearAdapter!!.notifyDataSetChanged()
                    }
                }
                updateNextButtonState()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        requireView().findViewById<AppCompatSpinner>(R.id.sp_year)
            .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Year entries exist only after a brand was chosen, so selectedMake is set by the time
            // a real year is selected; make id and year together select the models.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position > 0) {
                    setSelectedYear(yearList!![position - 1])
                    InstallPresenter(ApiRepository(ApiService.create()), baseActivity.roomDataBase, this@InsertVehicleVINFragment).vehicleModels(
                        VehicleModelsRequest(
                            sessionStore.getAccessToken(), selectedMake!!.makeId, selectedYear
                        )
                    ).observe(viewLifecycleOwner) { list ->
                        setModelList(list)
                        // Rebuilds the model display list in place from modelList, with the
                        // placeholder first.
                        vehicleModelNames!!.clear()
                        vehicleModelNames!!.add(getString(R.string.vehicle_model))
                        modelList!!.forEach { vehicleModelNames!!.add(it.name) }
                        modelAdapter!!.notifyDataSetChanged()
                    }
                }
                updateNextButtonState()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        requireView().findViewById<AppCompatSpinner>(R.id.sp_model)
            .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Only records the chosen model; nothing is fetched.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position > 0) {
                    setSelectedModel(modelList!![position - 1])
                }
                updateNextButtonState()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Encodes whatever the preview currently shows; its result ends the save through
     * finishVehicleSave.
     */
    fun uploadVehiclePhoto(vehicleId: Int) {
        photoViewModel?.let { viewModel ->
            viewModel.uploadVehiclePhoto(
                UploadVehiclePhotoRequest(
                    sessionStore.getAccessToken(),
                    vehicleId,
                    requireView().findViewById<CornerRoundImageView>(R.id.iv_photo_uploaded).drawable.toBitmap().encodeBitmapToBase64()
                )
            )?.observe(viewLifecycleOwner) { result ->
                finishVehicleSave(result.isSuccess)
            }
        }
    }

    /**
     * Shows progress and then creates the vehicle; the response decides whether to finish, upload
     * a photo or show the duplicate error.
     */
    fun createManualVehicle(request: ManuallyCreateVehicleRequest) {
        progressDialog!!.show()
        vehicleViewModel?.let { viewModel ->
            viewModel.manuallyCreateVehicle(request)?.observe(viewLifecycleOwner) { result ->
                // Status 1003 means the VIN is already registered
                if (result.status == 1003) {
                    showError(getString(R.string.duplicate_vin_error))
                } else {
                    EventLogger.log("manually added vehicle. (VIN: ${request.vin})")
                    // Stores the new id on the host so later getConsumerVehicleId calls see this
                    // vehicle.
                    result.consumerVehicleId?.let { scanActivity!!.setConsumerVehicleId(it.toInt()) }
                    // The upload needs both an attached image and a returned id; if either is
                    // missing, the creation result ends the save.
                    if (request.image == null || result.consumerVehicleId == null) {
                        finishVehicleSave(result.IsSuccess)
                    } else {
                        uploadVehiclePhoto(result.consumerVehicleId!!.toInt())
                    }
                }
            }
        }
    }

    /**
     * Always dismisses the progress dialog; on failure the user stays on this screen. On success
     * outside scan mode the host's tag and serial number are saved to the session before moving to
     * the done screen.
     */
    fun finishVehicleSave(isSuccess: Boolean){
        progressDialog!!.dismiss()
        if (isSuccess) {
            if (!isScanMode) {
                sessionStore.saveTag(scanActivity!!.getTag())
                sessionStore.saveSerialNumber(scanActivity!!.getSerialNumber())
            }
            scanActivity!!.replaceFragment(scanActivity!!.getContainerId()!!, VehicleVINDoneFragment())
        }
    }

    override fun handlesBackPress(): Boolean = true

    // Same host and header as ScanVehicleVINFragment, the step before this one.
    override fun isOverlayToolbar(): Boolean = true

    /**
     * Returns false after stepping back from the details step to the VIN step; on the VIN step, or
     * when neither step is visible, it returns true.
     */
    override fun onBackPressed(): Boolean = if (requireView().findViewById<ScrollView>(R.id.sv_vin).visibility == View.VISIBLE) {
        true
    } else if (requireView().findViewById<LinearLayout>(R.id.ll_vehicle_details).visibility == View.VISIBLE) {
        setFormVisible(false)
        false
    } else {
        true
    }

    /**
     * rl_root is passed only for layout parameters (attachToRoot is false); the sheet closes only
     * through its two buttons because outside touches are turned off.
     */
    private fun showWhereToFindVinSheet() {
        val bsd = BottomSheetDialog(requireActivity(), com.octo.mbcd.consumer.R.style.CustomBottomSheetDialog)
        val view = LayoutInflater.from(requireActivity()).inflate(
            com.octo.mbcd.consumer.R.layout.layout_bsd_where_vehicle_vin,
            requireView().findViewById<RelativeLayout>(R.id.rl_root),
            false
        )

        val close: TextView = view.findViewById<RelativeLayout>(com.octo.mbcd.consumer.R.id.include_dialog_header).findViewById(com.octo.mbcd.consumer.R.id.tv_close_dialog)
        val btnGotIt = view.findViewById<Button>(com.octo.mbcd.consumer.R.id.bt_got_it)

        close.setOnClickListener { bsd.dismiss() }
        btnGotIt.setOnClickListener { bsd.dismiss() }

        bsd.setContentView(view)
        bsd.setCanceledOnTouchOutside(false)
        bsd.dismissWithAnimation = true
        bsd.show()
    }

    /**
     * Both options first switch to the loading state; the camera or picker callbacks then replace
     * it with the preview or the upload button.
     */
    private fun showPhotoPickerDialog() {
        BottomOptionDialog.Builder(requireContext())
            .setOption1(getString(com.octo.mbcd.consumer.R.string.take_a_photo)) {
                showManualForm()
                cameraPermissionLauncher.launch(getCameraPermissions())
            }
            .setOption2(getString(com.octo.mbcd.consumer.R.string.choose_from_library)) {
                showManualForm()

                // From Android Q the content picker is launched without a storage permission;
                // below Q it first goes through storagePermissionLauncher.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    storagePermissionLauncher.launch(
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                    )
                } else {
                    pickImageLauncher.launch("image/*")
                }
            }
            .setTitle(getString(com.octo.mbcd.consumer.R.string.upload_or_take_photo))
            .build().show()
    }
    /**
     * Leaves ll_upload_photo as set earlier; showManualForm already hid it when the picker option
     * was chosen.
     */
    private fun showPhotoPreview() {
        requireView().findViewById<LinearLayout>(R.id.ll_vehicle_details).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ll_photo_loading).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.fl_photo).visibility = View.VISIBLE
    }
    /**
     * Loading state: the upload button and preview are hidden while the camera or picker is open.
     */
    private fun showManualForm() {
        requireView().findViewById<LinearLayout>(R.id.ll_vehicle_details).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ll_upload_photo).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.ll_photo_loading).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(R.id.fl_photo).visibility = View.GONE
    }

    /**
     * Resting state with no photo: the upload button is visible and the loading view and preview
     * are hidden.
     */
    private fun showManualFormFromPicker() {
        requireView().findViewById<LinearLayout>(R.id.ll_vehicle_details).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ll_upload_photo).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ll_photo_loading).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.fl_photo).visibility = View.GONE
    }
    // Switches between the VIN step and the vehicle details step
    private fun setFormVisible(isVisible: Boolean) {
        if(isVisible){
            requireView().findViewById<ScrollView>(R.id.sv_vin).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.ll_vehicle_details).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ScrollView>(R.id.sv_vin).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.ll_vehicle_details).visibility = View.GONE
        }
    }
    /**
     * The file name is fixed, so each capture writes to the same file; createNewFile does nothing
     * if the file already exists.
     */
    private fun createPhotoFile() {
        val photoFile = File(
            requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
            "vehiclePicture.jpg"
        )
        photoFile.createNewFile()
        // From Android N a content URI from FileProvider is passed to the camera; the authority
        // string must match the provider declared for the app. Older versions use a plain file
        // URI.
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                requireContext(),
                "com.octo.mbcd.fileprovider",
                photoFile
            )
        } else {
            Uri.fromFile(photoFile)
        }
        // photoUri must be set before launching, because the capture callback only receives a
        // success flag.
        photoUri = uri
        takePhotoLauncherContract.launch(uri)
    }

    fun setSelectedMake(selectedMake: VehicleMakeResponse) {
        this.selectedMake = selectedMake
    }

    /**
     * Read by the year listener when it builds the models request.
     */
    fun setSelectedYear(selectedYear: Int) {
        this.selectedYear = selectedYear
    }

    /**
     * Only replaces the data list; the caller must rebuild vehicleModelNames so positions still
     * line up.
     */
    fun setModelList(modelList: ArrayList<VehicleModelsResponse>?) {
        this.modelList = modelList
    }

    fun setSelectedModel(selectedModel: VehicleModelsResponse) {
        this.selectedModel = selectedModel
    }

    /**
     * Only replaces the data list; the caller must rebuild vehicleYearNames so positions still
     * line up.
     */
    fun setYearList(yearList: ArrayList<Int>?) {
        this.yearList = yearList
    }

    /**
     * Below Android Q the storage write permission is requested with the camera permission, and
     * cameraPermissionLauncher needs both to be granted before it creates the photo file.
     */
    private fun getCameraPermissions(): Array<String> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        }
        return arrayOf(Manifest.permission.CAMERA)
    }

}
