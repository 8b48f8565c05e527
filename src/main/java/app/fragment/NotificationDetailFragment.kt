/*
 * Shows one notification passed in the arguments under the key "notification" and reports it as
 * read. After the view exists it builds a NotificationViewModel and fills the message and date
 * text from the MessageItem. It then calls markMessage with the stored token and the item's
 * consumerMessageId. Back navigation goes through navigateBack().
 */
package app.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.MarkMessageRequest
import com.octo.mbcd.consumer.model.MessageItem
import app.datetime.formatDateLocalized
import app.ui.fragments.BaseModalFragment
import viewmodel.NotificationViewModel

class NotificationDetailFragment : BaseModalFragment(enableScanner = true) {

    var viewModel: NotificationViewModel? = null
        private set
    /**
     * Set only when the arguments hold a MessageItem; while it stays null no mark request is sent.
     */
    var messageItem: MessageItem? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A fresh view model and ApiRepository are made for each created view, with the fragment
        // itself serving as scheduler provider.
        viewModel = NotificationViewModel(
            repository = ApiRepository(ApiService.Factory.create()),
            roomDataBase = getComponent(),
            schedulerProvider = this
        )

        requireView().findViewById<TextView>(R.id.btn_back)
            .setOnClickListener { onBackClicked() }

        arguments?.let {
            val item = it.getSerializable("notification")
            if (item is MessageItem) {
                messageItem = item
                requireView().findViewById<TextView>(R.id.message).text = item.message
                // A null creationDate sets null text, which a TextView shows as empty.
                requireView().findViewById<TextView>(R.id.creation_date).text =
                    item.creationDate?.let { creationDate ->
                        creationDate.formatDateLocalized(context)
                    }
            }
        }
        // Runs after the views are filled, so the mark request is sent each time the view is
        // created with a valid argument.
        messageItem?.let { message ->
            viewModel?.markMessage(
                MarkMessageRequest(
                    token = getSharedPreferences().getToken(true),
                    messageId = message.consumerMessageId
                )
            )
        }
    }

    override fun showError(message: String) {
        super.showError(message)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_notification_detail, container, false)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun onBackClicked() {
        navigateBack()
    }
}
