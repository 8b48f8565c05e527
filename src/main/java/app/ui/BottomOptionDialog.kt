/*
 * Builds a bottom sheet that shows a title and two tappable text options, each tied to a callback.
 * Callers chain the Builder setters and then call build(), which passes the Builder to the
 * secondary constructor. That constructor inflates the layout, copies the texts into it and wires
 * both clicks. A tap runs the option's callback first and then dismisses the sheet.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.attrs.ResourceIds
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.octo.mbcd.consumer.R

class BottomOptionDialog(context : Context) : BottomSheetDialog(context) {
    private lateinit var builder: Builder

    class Builder(private val context : Context){
        /**
         * Texts default to an empty string and callbacks to a no-op, so an unset option shows
         * blank and only closes the sheet.
         */
        var option1Text: String = ""
            private set
        var option2Text: String = ""
            private set
        var option1Click : ()-> Unit = {}
            private set
        var option2Click : ()-> Unit = {}
            private set

        /**
         * title string for dialog
         */
        var title: String = ""
            private set

        /**
         * Returns the same Builder so calls can chain; calling it again replaces the earlier text
         * and callback.
         */
        fun setOption1(option1 : String, clickOption1 :  ()-> Unit) : Builder{
            this.option1Text = option1
            this.option1Click = clickOption1
            return this
        }

        fun setOption2(option2 : String, clickOption2 :  ()-> Unit) : Builder{
            this.option2Text = option2
            this.option2Click = clickOption2
            return this
        }

        /**
         * set title
         *
         * @param title [String]
         */
        fun setTitle(title : String) : Builder{
            this.title = title
            return this
        }

        fun build(): BottomOptionDialog {
            return BottomOptionDialog(context, this)
        }
    }

    /**
     * Texts and title are copied into the views only here, but the callbacks are read from the
     * Builder at tap time.
     */
    constructor(context: Context, builder: Builder) : this(context){
        this.builder = builder
        var view = layoutInflater.inflate(R.layout.bottom_option_dialog, null)
        view.findViewById<TextView>(ResourceIds.tvOption1).text = builder.option1Text
        view.findViewById<TextView>(ResourceIds.tvOption2).text = builder.option2Text

        // set title
        view.findViewById<TextView>(ResourceIds.tvTitle).text = builder.title
        view.findViewById<TextView>(ResourceIds.tvOption1).setOnClickListener {
            onOptionOneClick(builder,this,it)
        }
        view.findViewById<TextView>(ResourceIds.tvOption2).setOnClickListener {
            onOptionTwoClick(builder,this,it)
        }
        setContentView(view)
    }

    /**
     * The callback runs before dismiss, so it executes while the sheet is still showing.
     */
    private fun onOptionTwoClick(builder: Builder,  dialog: BottomOptionDialog, view: View) {
        builder.option2Click()
        dialog.dismiss()
    }

    private fun onOptionOneClick(builder: Builder,  dialog: BottomOptionDialog, view: View) {
        builder.option1Click()
        dialog.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
