/*
 * Wraps the fragment result APIs for taking a photo or choosing an image, and hands the resulting
 * URI to a callback supplied by the caller. register must run first to create the four launchers.
 * launchCamera asks for permissions; once they are granted, a fresh file URI is made and the
 * camera is started, and a successful capture reports that URI. pickFromGallery asks for storage
 * access on older releases before opening the picker. Both flows share listener and
 * pendingImageUri, and each request overwrites them.
 */
package app.datetime

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import java.io.File

class ImagePickerHelper {

    /**
     * Null until register runs. Every launch goes through ?., so a call made before then does
     * nothing and no callback fires.
     */
    private var cameraLauncher: ActivityResultLauncher<Uri>? = null
    private var cameraPermissionLauncher: ActivityResultLauncher<Array<String>>? = null
    private var storagePermissionLauncher: ActivityResultLauncher<Array<String>>? = null
    private var galleryLauncher: ActivityResultLauncher<String>? = null

    /**
     * Set by createImageUri just before the camera starts and read back in onCameraResult, because
     * TakePicture returns only a success flag.
     */
    private var pendingImageUri: Uri? = null

    /**
     * Replaced by each launchCamera or pickFromGallery call, so only the most recent caller hears
     * a result.
     */
    private var listener: (Uri?) -> Unit = NoOpListener

    /**
     * Below API 29, write storage is requested along with the camera. onCameraPermissionResult
     * needs every entry granted, so refusing either one stops the capture.
     */
    private fun requiredPermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
            )
        } else {
            arrayOf(Manifest.permission.CAMERA)
        }
    }

    private fun createImageUri(context: Context): Uri {
        // Deletes and recreates the media folder on every call, so only the newest capture file
        // exists and URIs from earlier captures no longer point at a file.
        val bucketDir = File("${context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)}/media").apply {
            if (this.exists()) this.deleteRecursively()
            this.mkdir()
        }

        // The millisecond stamp gives each capture its own name; a stamp of 123456 gives
        // profilePicture.123456.jpg.
        val fileName = "profilePicture.${System.currentTimeMillis()}.jpg"
        return File(bucketDir, fileName)
            .apply { createNewFile() }
            .let { file ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(context, "com.octo.mbcd.fileprovider", file)
                } else {
                    Uri.fromFile(file)
                }
            }
            .also { pendingImageUri = it }
    }

    private fun onCameraResult(success: Boolean) {
        if (success) pendingImageUri?.let { listener(it) }
    }

    private fun onCameraPermissionResult(fragment: Fragment, permissions: Map<String, Boolean>) {
        if (permissions.values.all { it }) {
            fragment.context?.let { context ->
                val uri = createImageUri(context)
                cameraLauncher?.launch(uri)
            }
        }
    }

    private fun onGalleryPermissionResult(permissions: Map<String, Boolean>) {
        if (permissions.values.all { it }) {
            galleryLauncher?.launch("image/*")
        }
    }

    fun launchCamera(listener: (Uri?) -> Unit) {
        this.listener = listener
        cameraPermissionLauncher?.launch(requiredPermissions())
    }

    fun pickFromGallery(listener: (Uri?) -> Unit) {
        this.listener = listener
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            storagePermissionLauncher?.launch(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
        } else {
            galleryLauncher?.launch("image/*")
        }
    }

    /**
     * registerForActivityResult must be called before the fragment is created, or it throws. The
     * callbacks keep this fragment so they can reach its context later.
     */
    fun register(fragment: Fragment) {
        // GetContent yields null when the user backs out, so gallery callers must handle a null
        // URI.
        galleryLauncher = fragment.registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            listener(uri)
        }

        storagePermissionLauncher = fragment.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            onGalleryPermissionResult(it)
        }

        cameraLauncher = fragment.registerForActivityResult(ActivityResultContracts.TakePicture()) {
            onCameraResult(it)
        }

        cameraPermissionLauncher = fragment.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            onCameraPermissionResult(fragment, it)
        }
    }
    private object NoOpListener : (Uri?) -> Unit {
        override fun invoke(uri: Uri?) {}
    }
}
