/*
 * Hosts a ZXing camera scanner under a header that holds a flash toggle, a close label and a
 * title, plus a message line. init inflates the layout into this frame and looks up the child
 * views. setActive, or the isActive property, either shows the view and starts the camera or hides
 * it and stops the camera. The scanning flag, shared by startScanner and stopScanner, decides
 * between a first start and a resume. Decoded results arrive in handleResult, which forwards them
 * to qrCodeScannerListener when one is set.
 */
package app.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.attrs.StyleableIds
import com.google.zxing.Result
import com.octo.mbcd.consumer.R
import me.dm7.barcodescanner.zxing.ZXingScannerView

class ScanCodeView : FrameLayout, ZXingScannerView.ResultHandler {
    var mContext: Context? = null

    var zXingScannerView: ZXingScannerView? = null
    private var scanning: Boolean = false
    var qrCodeScannerListener: ResultListener? = null
    /**הדר*/
    var ivActionIcon: ImageView? = null
    var tvTitleDialog: TextView? = null
    var tvCloseDialog: TextView? = null
    var tvMessage: TextView? = null
    var headerView: RelativeLayout? = null
    var ivInfomation: ImageView? = null

    /**
     * This is the only constructor, so init always gets no attribute set and a default style of 0.
     */
    constructor(context: Context?) : super(context!!) {
        init(context, null, 0)
    }

    private fun init(context: Context?, attributeSet: AttributeSet?, defStyle: Int) {
        this.mContext = context

        // Load attributes
        val typedArray = context!!.obtainStyledAttributes(
            attributeSet,
            StyleableIds.ScanCodeView,
            0,
            0
        )
        typedArray.recycle()
        val view = LayoutInflater.from(context)
            .inflate(R.layout.layout_bsd_scan_code, this, true)
        zXingScannerView = view.findViewById(R.id.zxing_scanner_view)

        headerView = view.findViewById(R.id.include_dialog_header)
        ivActionIcon = headerView!!.findViewById(R.id.iv_action_icon)
        tvCloseDialog = headerView!!.findViewById(R.id.tv_close_dialog)
        tvTitleDialog = headerView!!.findViewById(R.id.tv_title_dialog)

        tvMessage = view.findViewById(R.id.tv_message)

        ivInfomation = view.findViewById(R.id.iv_info)

        // The icon starts as the off drawable; onFlashClick swaps it on each tap.
        enableView(ivActionIcon!!,true)
        ivActionIcon!!.setImageResource(R.drawable.ic_flash_off)
        ivActionIcon!!.setOnClickListener {
            onFlashClick(this, it)
        }
        tvCloseDialog!!.setTextColor(Color.WHITE)
        tvTitleDialog!!.setTextColor(Color.WHITE)
    }

    /**
     * Reads the current flash state (false when there is no scanner view) and writes its negation.
     * It then picks the icon from the old value: an old value of true means the flash is now off,
     * so ic_flash_off is shown.
     */
    private fun onFlashClick(mScanCodeView: ScanCodeView, view: View) {
        val flash = (mScanCodeView.zXingScannerView?.flash ?: false)
        mScanCodeView.zXingScannerView?.flash = !flash
        mScanCodeView.ivActionIcon!!.setImageResource(if (flash) R.drawable.ic_flash_off else R.drawable.ic_flash_on)
    }

    /**
     * When scanning is false, this registers this view as the result handler and opens the camera.
     * Otherwise it only resumes the preview with this handler, so a repeated setActive(true) does
     * not reopen the camera.
     */
    private fun startScanner() {
        if (zXingScannerView != null) {
            if (scanning) {
                zXingScannerView!!.resumeCameraPreview(this)
            } else {
                zXingScannerView!!.setResultHandler(this)
                zXingScannerView!!.startCamera()
                scanning = true
            }
        }
    }

    /**
     * Without a listener the result is dropped. The preview is not resumed here, so another scan
     * needs setActive(true) again.
     */
    override fun handleResult(rawResult: Result?) {
        if (qrCodeScannerListener != null) {
            qrCodeScannerListener!!.onResult(rawResult)
        }
    }

    /**
     * Visible means scanning; setting it starts or stops the camera.
     */
    var isActive: Boolean
        get() = visibility == View.VISIBLE
        /**
         * The JvmName is needed because this setter would otherwise compile to setActive(Boolean)
         * and clash with the method of that name below.
         */
        @JvmName("changeActive") set(value) = setActive(value)

    fun enableView(view: View, enabled: Boolean) {
        view.isEnabled = enabled
    }

    /**
     * Active the scanner. If it is first time call startScanner.
     */
    fun setActive(active: Boolean) {
        // Visibility is set before the camera call, so isActive already reports the new state
        // while the camera starts or stops.
        visibility = if (active) View.VISIBLE else View.GONE
        if (active) {
            startScanner()
        } else {
            stopScanner()
        }
    }

    /**
     * Stop the scanner camera
     */
    fun stopScanner() {
        if (zXingScannerView != null) {
            zXingScannerView!!.stopCamera()
        }
        // The flag is cleared even when there is no scanner view, so the next setActive(true)
        // takes the full start path.
        scanning = false
    }

    interface ResultListener {
        fun onResult(result: Result?)
    }

}
