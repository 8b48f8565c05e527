/*
 * Shows the bundled license PDF from the raw resources inside a modal with the shared toolbar,
 * using the barteksc PDF viewer.
 */
package app.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.github.barteksc.pdfviewer.PDFView
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.ui.view.ModalToolbar
import app.ui.fragments.BaseModalFragment

class LegalNotesFragment : BaseModalFragment(enableScanner = true, false)  {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = requireView().findViewById<ModalToolbar>(R.id.toolbar)
        bindToolbar(toolbar)

        val pdfView = requireView().findViewById<PDFView>(R.id.pdf_view)

        // The raw resource stream is handed to the viewer and load() starts loading it;
        // resetZoom() afterward puts the viewer back at its default zoom.
        pdfView.fromStream(resources.openRawResource(R.raw.license))
            .load()

        pdfView.resetZoom()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.legal_notes_fragment, container, false)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
