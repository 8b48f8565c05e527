/*
 * Shows one onboarding page from a title, description and image id kept in the fragment arguments.
 * createPage chooses the strings and drawable for a page index and packs them into a Bundle.
 * onCreateView inflates the page layout, and onViewCreated copies those arguments into its text
 * and image views. A page made without these keys keeps whatever its layout shows.
 */
package app.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.attrs.ResourceIds
import app.datetime.IntentKeys
import com.octo.mbcd.consumer.R

class OnboardingPageFragment: Fragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bundle = arguments
        // Without arguments, the layout keeps its own texts and image.
        if(bundle != null) {
            val title = bundle.getString(IntentKeys.titleKey)
            // A missing title or description leaves that view untouched, but the empty strings
            // createPage stores for unknown indexes are not null, so they do replace the layout
            // text.
            if(title != null) {
                view.findViewById<TextView>(R.id.onboarding_title).text = title;
            }
            val desc = bundle.getString(IntentKeys.descriptionKey)
            if(desc != null) {
                view.findViewById<TextView>(R.id.onboarding_description).text = desc
            }
            // getInt gives 0 when the key is absent, the same value createPage stores for unknown
            // indexes.
            val imageId = bundle.getInt(IntentKeys.imageKey)
            view.findViewById<ImageView>(R.id.onboarding_image).setImageResource(imageId)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val root = inflater.inflate(R.layout.onboarding_page_fragment, container, false)
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {

        // Builds the page for the given index (0 to 2); other indexes get empty texts and no image.
        fun createPage(pageNumber: Int, context: Context): OnboardingPageFragment {
            val page = OnboardingPageFragment()
            var resId = 0;
            var title = ""
            var description = "";
            // Indexes are zero-based: pageNumber 1 selects the page_2 strings and the onboarding_2
            // drawable.
            when(pageNumber) {
                0-> {
                    title = context.getString(R.string.onboarding_title_page_1);
                    description =  context.getString(R.string.onboarding_description_page_1)
                    resId = R.drawable.onboarding_1
                }
                1-> {
                    title = context.getString(R.string.onboarding_title_page_2);
                    description =  context.getString(R.string.onboarding_description_page_2)
                    resId = R.drawable.onboarding_2
                }
                2-> {
                    title =context.getString(R.string.onboarding_title_page_3)
                    description = context.getString(R.string.onboarding_description_page_3)
                    resId = R.drawable.onboarding_3
                }
            }
            val bundle =  Bundle()
            bundle.putString(IntentKeys.titleKey, title);
            bundle.putString(IntentKeys.descriptionKey, description)
            bundle.putInt(IntentKeys.imageKey, resId)
            page.arguments = bundle
            return page
        }
    }
}
