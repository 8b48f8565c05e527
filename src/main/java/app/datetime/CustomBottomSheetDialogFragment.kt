/*
 * A base bottom sheet dialog fragment that sizes its sheet to full or wrapped height and can lock
 * dragging. onStart sets the height, then posts setupBottomSheet to the content view so it runs
 * once the view has been measured. That step sets the peek height to the measured height and
 * clears the container background. When the sheet isn't draggable, it also turns dragging off and
 * removes the sheet's behavior.
 */
package app.datetime

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.octo.mbcd.consumer.R

open class CustomBottomSheetDialogFragment(
    private val fullHeight: Boolean = false,
    private val draggable: Boolean = true
) : BottomSheetDialogFragment() {

    private fun setupBottomSheet(
        contentView: View,
        bottomSheet: View,
        fragment: CustomBottomSheetDialogFragment,
        dialog: Dialog
    ) {
        val bottomSheetBehavior: BottomSheetBehavior<*>? =
            ((contentView.parent as View).layoutParams as CoordinatorLayout.LayoutParams)
            .behavior as BottomSheetBehavior<*>?

        bottomSheetBehavior?.setPeekHeight(contentView.measuredHeight)
        (bottomSheet.parent as View).setBackgroundColor(Color.TRANSPARENT)

        if (!fragment.draggable) {
            bottomSheetBehavior?.setDraggable(false)
            val parent = bottomSheet.parent as CoordinatorLayout
            parent.parent.requestLayout()
            val _dialog = dialog.window?.findViewById<View>(R.id.design_bottom_sheet)?.layoutParams
            val param = _dialog as CoordinatorLayout.LayoutParams
            // With no behavior on its layout params, the sheet no longer responds to bottom sheet
            // gestures.
            param.behavior = null
        }
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog as Dialog?
        if (dialog != null) {
            val bottomSheet =
                dialog.findViewById<View>(R.id.design_bottom_sheet)
            if (isFullHeight()) {
                // -1 and -2 are the LayoutParams values for match parent and wrap content.
                bottomSheet.layoutParams.height = -1
            } else {
                bottomSheet.layoutParams.height = -2
            }



            val contentView = view

            // Posting defers setup until after layout, when measuredHeight is no longer zero. A
            // null view skips setup.
            contentView?.post { setupBottomSheet(contentView, bottomSheet, fragment = this, dialog) }
        }
    }

    fun isFullHeight(): Boolean {
        return fullHeight
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }
}
