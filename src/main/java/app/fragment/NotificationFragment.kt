/*
 * Lists the user's notifications and opens one in a detail dialog when tapped. On view creation it
 * wires the toolbar, builds a NotificationViewModel, shows the loading dialog and requests
 * messages with showAll = true. The returned LiveData, tied to the view lifecycle, feeds
 * onMessagesLoaded, which hides the dialog and hands the list to the NotificationAdapter.
 * showError also hides the dialog, so either outcome ends the loading state.
 */
package app.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.GetMessageRequest
import com.octo.mbcd.consumer.model.MessageItem
import app.adapters.NotificationAdapter
import app.ui.fragments.BaseModalFragment
import app.ui.setGone
import viewmodel.NotificationViewModel

class NotificationFragment : BaseModalFragment(enableScanner = true) {

    companion object {

    }

    private var viewModel: NotificationViewModel? = null
    private var adapter: NotificationAdapter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The back button and title are looked up inside the tool_bar view rather than through
        // bindToolbar.
        requireView().findViewById<View>(R.id.tool_bar).findViewById<TextView>(R.id.back_button)
            .setOnClickListener { onBackClicked() }
        requireView().findViewById<View>(R.id.tool_bar).findViewById<TextView>(R.id.navigation_title)
            .setText(R.string.notifications)

        viewModel = NotificationViewModel(
            repository = ApiRepository(ApiService.Factory.create()),
            roomDataBase = getComponent(),
            schedulerProvider = this
        )

        adapter = NotificationAdapter()
        val messageList: RecyclerView = requireView().findViewById(R.id.messages)
        messageList.adapter = adapter

        loadingDialog()?.show()
        // Observing with viewLifecycleOwner stops delivery once this view is destroyed, so
        // onMessagesLoaded does not run against a destroyed view.
        viewModel?.getMessages(
            getMessageRequest = GetMessageRequest(
                token = getSharedPreferences().getToken(true),
                showAll = true
            )
        )?.observe(viewLifecycleOwner) {
            onMessagesLoaded(it)
        }

        // The key "notification" must match the one NotificationDetailFragment reads with
        // getSerializable; the tapped MessageItem is put into the bundle under it.
        adapter?.onItemClickListener = { message ->
            NotificationDetailFragment().show(
                parentFragmentManager,
                bundleOf(
                    "notification" to message
                )
            )
        }
    }

    override fun showError(message: String) {
        super.showError(message)
        loadingDialog()?.hide()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.notification_fragment, container, false)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The placeholder title's setGone flag is true when the list is null or empty, e.g. true for
     * zero messages and false for three; the list then replaces the adapter's messages.
     */
    private fun onMessagesLoaded(messages: List<MessageItem>?) {
        loadingDialog()?.hide()

        requireView().findViewById<TextView>(R.id.placeholder_title)
            .setGone(messages.isNullOrEmpty())

        adapter?.messages = messages!!
    }

    private fun onBackClicked() {
        navigateBack()
    }
}
