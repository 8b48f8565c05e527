/*
 * Helpers on a companion object for re-encoding bitmaps through JPEG, showing and hiding the soft
 * keyboard and building a cancelable message dialog. decodeBitmap decodes raw bytes and then
 * passes the result through compressBitmap, so its output carries JPEG quality loss.
 */
package app.datetime

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.view.inputmethod.InputMethodManager
import java.io.ByteArrayOutputStream

class UiUtils {
    companion object UiHelper {
        private val CODE_ONE = 1
        private val CODE_TWO = 2

        /**
         * Round-trips the image through JPEG at the given quality and returns the decoded copy,
         * artifacts included.
         */
        fun compressBitmap(bitmapImage: Bitmap, quality: Int): Bitmap {
            val bs = ByteArrayOutputStream()
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, quality, bs)
            val bytes = bs.toByteArray()
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }

        /**
         * decodeByteArray returns null for data it cannot decode, and so does this.
         */
        fun decodeBitmap(data: ByteArray, quality: Int = 100): Bitmap? {
            return BitmapFactory.decodeByteArray(data, 0, data.size)?.let { compressBitmap(it, quality) }
        }

        fun hideKeyboard(context: Context, view: View) {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        fun createAlertDialog(context: Context, message: String): Dialog {
            return AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(true)
                .create()
        }

        fun showKeyboard(content: Context, view: View) {
            val imm = content.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Toggles the keyboard, so a call while it is already shown can hide it.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
            view.requestFocus()
        }
    }

}
