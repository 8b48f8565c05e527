/*
 * Shows a result screen whose title, description and button label come from the fragment
 * arguments. Tapping the button runs backPressAction, which by default triggers the activity's
 * back press; callers can replace it through setBackPressAction before the tap. When no arguments
 * are set, the texts keep their layout values and the button gets no listener.
 */
package com.octo.mbcd.consumer.ui.fragment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.ComponentActivity
import app.attrs.ResourceIds
import app.datetime.IntentKeys
import com.octo.mbcd.consumer.R

class SuccessFragment : BaseFragment() {
    /**
     * Receives the current activity, which is null once the fragment is detached; the setter is
     * renamed on the JVM so it does not clash with setBackPressAction.
     */
    var backPressAction: (Activity?) -> Unit = { _: Activity? ->
        val activity = activity as ComponentActivity?
        activity?.onBackPressed()
    }
        @JvmName("assignBackPressAction") set

    fun setBackPressAction(action: (Activity?) -> Unit) {
        backPressAction = action
    }

    companion object {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState);
        if (arguments != null) {
            requireView().findViewById<TextView>(R.id.tv_process_title)
                .setText(arguments?.getString(IntentKeys.titleKey))
            requireView().findViewById<TextView>(R.id.tv_process_description)
                .setText(arguments?.getString(IntentKeys.descriptionKey))
            // The button label is read under a literal key rather than an IntentKeys constant, so
            // callers must use that exact string.
            requireView().findViewById<Button>(R.id.bt_confirm)
                .setText(arguments?.getString("button_text"))
            requireView().findViewById<Button>(R.id.bt_confirm)
                .setOnClickListener { view: View ->
                    onBackClick(
                        view
                    )
                }
        }
    }

    private fun onBackClick(view: View) {
        backPressAction.invoke(activity)
    }

    override fun onDestroyView() {
        super.onDestroyView();
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_process_success, container, false);
    }

    /**
     * BaseFragment.onAttach therefore turns off the light status-bar appearance for this screen.
     */
    override fun isOverlayToolbar() = false
}
