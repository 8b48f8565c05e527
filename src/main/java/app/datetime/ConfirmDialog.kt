/*
 * Builds a custom AlertDialog from options gathered in the nested Builder. The Builder's setters
 * store texts, flags, listeners and an auto-dismiss delay. Its build method passes the builder to
 * the secondary constructor, which inflates the layout, fills only the views whose options are
 * set, wires the buttons and creates the dialog. The show and dismiss methods and their aliases
 * only toggle that dialog. A button click dismisses first and then calls the matching
 * DialogListener entry, whose defaults chain into generic callbacks.
 */
package app.datetime

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.octo.mbcd.consumer.R

/**
 * Only the secondary constructor inflates views and creates the dialog. An instance made with the
 * primary constructor alone keeps every view, and the dialog itself, null.
 */
class ConfirmDialog(private val context: Context) {

    /**
     * This is the Handler message code that the auto-dismiss timer sends and checks;
     * getDismissMessage returns it.
     */
    private val dismissMessage = 1
    private var builder: Builder? = null
    private var contentLayout: LinearLayout? = null
    private var titleView: TextView? = null
    private var messageView: TextView? = null
    private var headerView: TextView? = null
    private var subTitleView: TextView? = null
    private var progressBar: ProgressBar? = null
    private var extraContentLayout: LinearLayout? = null
    private var extraErrorView: TextView? = null
    private var buttonLayout: LinearLayout? = null
    private var positiveButton: Button? = null
    private var negativeButton: Button? = null
    private var neutralButton: Button? = null
    private var dialog: AlertDialog? = null

    /**
     * The constructor reads the builder's texts and flags once, so later builder changes don't
     * alter this dialog's views. The click lambdas keep the builder, though, and read its listener
     * only at click time.
     */
    constructor(context: Context, builder: Builder) : this(context) {
        this.builder = builder
        if (dialog == null) {
            val view = LayoutInflater.from(context).inflate(R.layout.layout_custom_dialog, null, false)
            contentLayout = view.findViewById(R.id.ll_dialog)
            titleView = view.findViewById(R.id.tv_title_dialog)
            messageView = view.findViewById(R.id.tv_message)
            headerView = view.findViewById(R.id.tv_header_dialog)
            subTitleView = view.findViewById(R.id.tv_sub_title)
            progressBar = view.findViewById(R.id.progressBar)
            extraContentLayout = view.findViewById(R.id.ll_content_extra)
            extraErrorView = view.findViewById(R.id.tv_error_extra)
            buttonLayout = view.findViewById(R.id.ll_button_action)
            positiveButton = view.findViewById(R.id.tv_positive)
            negativeButton = view.findViewById(R.id.tv_negative)
            neutralButton = view.findViewById(R.id.tv_neutral)

            // The progress bar is only ever made visible here and never hidden, so with false it
            // keeps the layout's own visibility.
            if (builder.progressVisible) {
                progressBar?.visibility = View.VISIBLE
            }

            if (!TextUtils.isEmpty(builder.title)) {
                titleView?.text = builder.title
            }
            if (!TextUtils.isEmpty(builder.message)) {
                messageView?.text = builder.message
            }
            // The extra area is hidden first and shown only for a non-empty error message; for
            // example, setDetail(null) stores an empty string and keeps it hidden.
            extraContentLayout?.visibility = View.GONE
            if (!TextUtils.isEmpty(builder.errorMessage)) {
                extraErrorView?.text = builder.errorMessage
                extraContentLayout?.visibility = View.VISIBLE
            }
            // Any other header type, including the default -1, keeps the layout's own header
            // styling but still shows the text.
            if (!TextUtils.isEmpty(builder.header)) {
                // header type 1 uses the warning style, 2 and 3 the error style
                if (builder.headerType == 1) {
                    headerView?.setBackgroundResource(R.drawable.shape_sub_header_bg_warning)
                    headerView?.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.colorOrange
                        )
                    )
                }
                else if (builder.headerType == 2 ||
                    builder.headerType == 3
                ) {
                    headerView?.setBackgroundResource(R.drawable.shape_sub_header_bg_error)
                    headerView?.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.color_text_error
                        )
                    )
                }
                headerView?.visibility = View.VISIBLE
                headerView?.text = builder.header
            }
            if (!TextUtils.isEmpty(builder.subTitle)) {
                subTitleView?.visibility = View.VISIBLE
                subTitleView?.text = builder.subTitle
            }
            // Each button, and the shared button row, becomes visible only when that button's
            // listener is set. Its label is the builder's text for that slot.
            if (builder.positiveListener != null) {
                buttonLayout?.visibility = View.VISIBLE
                positiveButton?.text = builder.positiveText
                positiveButton?.visibility = View.VISIBLE
                positiveButton?.setOnClickListener {
                    onPositiveClicked(builder, it)
                }
            }
            if (builder.negativeListener != null) {
                buttonLayout?.visibility = View.VISIBLE
                negativeButton?.text = builder.negativeText
                negativeButton?.visibility = View.VISIBLE
                negativeButton?.setOnClickListener {
                    onNegativeClicked(builder, it)
                }
            }
            if (builder.neutralListener != null) {
                buttonLayout?.visibility = View.VISIBLE
                neutralButton?.text = builder.neutralText
                neutralButton?.visibility = View.VISIBLE
                neutralButton?.setOnClickListener {
                    onNeutralClicked(builder, it)
                }
            }

            // The inflated view replaces the standard dialog content; cancelable decides whether
            // the back key cancels.
            dialog  = AlertDialog.Builder(context)
                .setView(view)
                .setCancelable(builder.cancelable)
                .create()

            // A transparent window background leaves only the inflated layout's own drawing
            // visible.
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Outside touches cancel only when both flags are true: setCancelable(false) with the
            // default canceledOnTouchOutside of true gives false.
            dialog?.setCanceledOnTouchOutside(builder.cancelable && builder.canceledOnTouchOutside)

            // Zero or negative, including the default -1, means no timer. The delay starts at
            // construction, not at show: with 3000 ms and show called 1000 ms after build, the
            // dialog stays up about 2000 ms.
            if (builder.autoDismissMillis > 0) {
                // Automatically dismiss the dialog after the specified time, if provided in the builder
                val dismissHandler = object : Handler(Looper.getMainLooper()) {
                    override fun handleMessage(msg: Message) {
                        super.handleMessage(msg)
                        if (msg.what == dismissMessage) {
                            dismissDialog()
                        }
                    }
                }

                // Send the dismiss message
                dismissHandler.sendEmptyMessageDelayed(dismissMessage, builder.autoDismissMillis)
            }
        }
    }

    /**
     * The dialog is dismissed before the listener is notified, so the listener receives a dialog
     * that is already closed. The negative and neutral handlers below keep the same order.
     */
    private fun onPositiveClicked(builder: Builder, v: View) {
        dismissDialog()
        builder.positiveListener?.onPositiveClick(dialog!!)
    }

    private fun onNegativeClicked(builder: Builder, v: View) {
        dismissDialog()
        builder.negativeListener?.onNegativeClick(dialog!!)
    }

    private fun onNeutralClicked(builder: Builder, v: View) {
        dismissDialog()
        builder.neutralListener?.onNeutralClick(dialog!!)
    }

    /**
     * Only a showing dialog is dismissed, so repeated calls, or a late auto-dismiss after a click,
     * do nothing more.
     */
    fun dismissDialog() {
        if (dialog?.isShowing!!) {
            dialog?.dismiss()
        }
    }

    //getters
    fun getDismissMessage(): Int {
        return dismissMessage
    }

    fun getMessageView(): TextView? {
        return messageView
    }

    /**
     * Returns null when no dialog was created, that is, when only the primary constructor was
     * used.
     */
    fun isDialogShowing(): Boolean? {
        return dialog?.isShowing
    }

    fun showDialog() {
        if (!dialog?.isShowing!!) {
            dialog?.show()
        }
    }

    /**
     * show and showLoading forward to showDialog, while dismiss, hide and hideLoading forward to
     * dismissDialog; all act on the same dialog.
     */
    fun show() = showDialog()

    fun showLoading() = showDialog()

    fun dismiss() = dismissDialog()

    fun hide() = dismissDialog()

    fun hideLoading() = dismissDialog()

    //builder
    class Builder(private val context: Context){
        // Defaults are no progress, no buttons, empty texts, cancelable both ways, no header style
        // and no auto-dismiss. Empty strings make the constructor skip the matching view.
        internal var progressVisible: Boolean = false
        internal var positiveListener: DialogListener? = null
        internal var negativeListener: DialogListener? = null
        internal var neutralListener: DialogListener? = null
        internal var title: String = ""
        internal var subTitle: String = ""
        internal var header: String = ""
        internal var message: String = ""
        internal var errorMessage: String = ""
        internal var cancelable: Boolean = true
        internal var canceledOnTouchOutside: Boolean = true
        // Default labels are read from string resources when the Builder is made. Every button
        // setter replaces its label, so only setShowCloseButton leaves the close label in use.
        internal var positiveText: String = context.getString(R.string.ok)
        internal var negativeText: String = context.getString(R.string.cancel)
        internal var neutralText: String = context.getString(R.string.close)
        internal var headerType = -1
        internal var autoDismissMillis = -1L

        fun setHeader(header: String, headerType: Int = -1): Builder {
            this.header = header
            this.headerType = headerType
            return this
        }

        fun setNegativeButton(negativeText: String?, listener: DialogListener): Builder {
            this.negativeListener = listener
            // The text must not be null: a null throws here, while the builder is being set up,
            // not when the dialog is built.
            this.negativeText = negativeText!!
            return this
        }

        fun setNeutralButton(neutralText: String?, listener: DialogListener): Builder {
            this.neutralListener = listener
            this.neutralText = neutralText!!
            return this
        }

        fun setPositiveButton(positiveText: String?, listener: DialogListener): Builder {
            this.positiveListener = listener
            this.positiveText = positiveText!!
            return this
        }

        fun setAutoDismissMillis(milliseconds: Long): Builder {
            autoDismissMillis = milliseconds
            return this
        }

        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        // Each call creates a new ConfirmDialog with its own views and its own auto-dismiss timer,
        // and every such dialog reads this same builder's listeners on click.
        fun build(): ConfirmDialog {
            return ConfirmDialog(context, this)
        }

        fun setCancelable(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        fun setErrorMessage(message: String): Builder {
            this.errorMessage = message
            return this
        }

        fun setProgressVisible(progressVisible: Boolean): Builder {
            this.progressVisible = progressVisible
            return this
        }

        fun setMessage(message: String): Builder {
            this.message = message
            return this
        }

        fun setSubTitle(subTitle: String): Builder {
            this.subTitle = subTitle
            return this
        }

        fun setSubtitle(subTitle: String): Builder = setSubTitle(subTitle)

        fun title(title: String): Builder = setTitle(title)

        fun message(message: String): Builder = setMessage(message)

        fun positive(positiveText: String?, listener: DialogListener): Builder = setPositiveButton(positiveText, listener)

        fun negative(negativeText: String?, listener: DialogListener): Builder = setNegativeButton(negativeText, listener)

        fun setPositive(positiveText: String?, listener: DialogListener): Builder = setPositiveButton(positiveText, listener)

        fun setNegative(negativeText: String?, listener: DialogListener): Builder = setNegativeButton(negativeText, listener)

        fun setNeutral(neutralText: String?, listener: DialogListener): Builder = setNeutralButton(neutralText, listener)

        /**
         * A single button, shown in the neutral position.
         */
        fun setButton(text: String?, listener: DialogListener): Builder = setNeutralButton(text, listener)

        /**
         * The details are shown in the extra error area.
         */
        fun setDetail(detail: String?): Builder = setErrorMessage(detail ?: "")

        // A null value becomes an empty string, which leaves the extra error area hidden.
        fun setDetails(details: String?): Builder = setErrorMessage(details ?: "")

        // setTimeout, setDuration and setAutoDismissMillis all set the same delay, so the last
        // call wins.
        fun setTimeout(milliseconds: Long): Builder = setAutoDismissMillis(milliseconds)

        fun setDuration(milliseconds: Long): Builder = setAutoDismissMillis(milliseconds)

        fun setCanceledOnTouchOutside(canceledOnTouchOutside: Boolean): Builder {
            this.canceledOnTouchOutside = canceledOnTouchOutside
            return this
        }

        /**
         * The close button is the neutral button with the default close label; it only closes the
         * dialog.
         */
        fun setShowCloseButton(show: Boolean): Builder {
            // With true, an existing neutral listener is kept, or else an empty DialogListener is
            // installed; its chain ends in the empty onDialogClick, so a click only dismisses.
            // With false, the neutral listener is cleared, which also removes a button set earlier
            // with setButton or setNeutral.
            neutralListener = if (show) neutralListener ?: object : DialogListener {} else null
            return this
        }

        fun create(): ConfirmDialog = build()

    }

    //listeners
    interface PositiveListener : DialogListener

    /**
     * Like PositiveListener, this adds no members beyond DialogListener.
     */
    interface NegativeListener : DialogListener

    interface OnButtonClickListener : DialogListener

    /**
     * Any listener can stand behind any button. The positive button calls onPositiveClick, then
     * onConfirm, then onClick; the negative one onNegativeClick, onDecline, onDialogCancelled,
     * then onClick; the neutral one onNeutralClick, then onClick; onClick ends in onDialogClick.
     */
    interface DialogListener {
        /**
         * For example, a listener overriding only onClick receives clicks from all three buttons,
         * while one overriding only onConfirm reacts just to the positive button.
         */
        fun onPositiveClick(dialog: AlertDialog) { onConfirm(dialog) }
        fun onConfirm(dialog: AlertDialog) { onClick(dialog) }
        fun onNegativeClick(dialog: AlertDialog) { onDecline(dialog) }
        fun onDecline(dialog: AlertDialog) { onDialogCancelled(dialog) }
        fun onDialogCancelled(dialog: AlertDialog) { onClick(dialog) }
        fun onNeutralClick(dialog: AlertDialog) { onClick(dialog) }
        fun onClick(dialog: AlertDialog) { onDialogClick(dialog) }
        fun onDialogClick(dialog: AlertDialog) {}
    }

}

/**
 * Usage:
 *
 * ConfirmDialog.Builder(requireContext())
 *                     .setTitle("Your Title")
 *                     .setMessage("Your Message")
 *                     .setPositiveButton("Positive Button",object: ConfirmDialog.PositiveListener{
 *                  override fun onPositiveClick(dialog: AlertDialog) {
 *                     your logic
 *                  }
 *             }).build()
 *
 */
