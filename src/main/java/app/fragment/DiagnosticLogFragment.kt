/*
 * Shows the diagnostic log in a live list and lets the user copy, share or clear it. On view
 * creation it registers a Logger listener, loads the current log text into a LogAdapter and tracks
 * whether the list sits at its bottom. New lines then either scroll into view or leave the list
 * still and call setGone(true) on the new-logs button. Copy puts Logger.getLogs() on the
 * clipboard, share sends the file from Logger.getLogFile() through a FileProvider URI, and clear
 * resets the Logger and the list. The listener stays registered until the dialog is dismissed.
 */
package app.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.TransactionTooLargeException
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.Group
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import app.adapters.LogAdapter
import app.ble.Logger
import app.ui.fragments.BaseModalFragment
import app.ui.setVisible
import app.ui.setGone
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.ui.view.ModalToolbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DiagnosticLogFragment : BaseModalFragment(enableScanner = true, false) {
    /**
     * Starts true so the first lines that arrive follow to the end; afterwards only the scroll
     * listener and onNewLogsClicked change it.
     */
    var isAtBottom = true
    /**
     * Set just before a programmatic jump so the scroll listener skips one state change and does
     * not recompute isAtBottom from a list that is still moving.
     */
    var autoScrolling = false
    var adapter: LogAdapter? = null
        private set

    companion object {
        // 1 week in millis
        private var oneWeekMillis = 604_800_000
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = requireView().findViewById<ModalToolbar>(R.id.toolbar)
        bindToolbar(toolbar)

        adapter = LogAdapter()
        val logList: RecyclerView = requireView().findViewById(R.id.log_list)
        logList.adapter = adapter
        requireLoadingDialog().show()

        // The callback gets either a reset flag, which empties the list, or one new text chunk;
        // the work is moved to the main thread because it touches views.
        Logger.addListener { txt, reset ->
            GlobalScope.launch(Dispatchers.Main) {
                if (reset) {
                    adapter?.clear()
                } else {
                    // Visibility of the placeholder and action group is decided from this chunk
                    // alone, not from the adapter's item count.
                    val isEmpty = txt.isNullOrEmpty()
                    requireView().findViewById<TextView>(R.id.place_holder)
                        .setVisible(isEmpty)
                    requireView().findViewById<Group>(R.id.action_grp).setVisible(!isEmpty)

                    // Newlines are stripped so each chunk becomes one list line, e.g. "a\nb" is
                    // added as "ab".
                    adapter?.addLine(txt.replace("\n", ""))

                    if (isAtBottom) {
                        autoScrolling = true
                        // The last index is itemCount - 1, e.g. 12 lines scroll to position 11.
                        requireView().findViewById<RecyclerView>(R.id.log_list)
                            .scrollToPosition((adapter?.itemCount ?: 0) - 1)
                    } else {
                        requireView().findViewById<TextView>(R.id.new_logs_btn)
                            .setGone(true)
                    }
                }
            }
        }

        // Snapshot of everything logged so far; the same null-or-empty test used for new chunks
        // decides the placeholder and action group.
        val content = Logger.getLogs()
        val contentEmpty = content.isNullOrEmpty()
        requireView().findViewById<TextView>(R.id.place_holder).setVisible(contentEmpty)
        requireView().findViewById<Group>(R.id.action_grp)
            .setVisible(!contentEmpty)
        adapter?.setTextLines(content)

        val scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Ignore the scroll triggered by the automatic jump to new logs
                if (autoScrolling) {
                    autoScrolling = false
                    return
                }
                // canScrollVertically(1) is false only when nothing more lies below, so the user
                // counts as at the bottom once they reach the end; reaching it calls
                // setGone(false) on the new-logs button.
                isAtBottom = !recyclerView.canScrollVertically(1)
                if (isAtBottom) {
                    requireView().findViewById<TextView>(R.id.new_logs_btn).setGone(false)
                }
            }
        }
        logList.addOnScrollListener(scrollListener)

        requireView().findViewById<Button>(R.id.copy_logs).setOnClickListener(this::copyLogs)
        requireView().findViewById<Button>(R.id.share_logs)
            .setOnClickListener { shareLogFile() }
        requireView().findViewById<ImageButton>(R.id.clear_logs)
            .setOnClickListener(this::onClearClicked)

        requireView().findViewById<TextView>(R.id.new_logs_btn)
            .setOnClickListener { onNewLogsClicked(scrollListener, it) }
    }

    /**
     * Does nothing when Logger.getLogFile() returns null. Any exception, such as getUriForFile
     * rejecting a file outside the provider's configured paths, is only written to Logcat under
     * "diagnosticLog", with no message to the user.
     */
    private fun shareLogFile() {
        try {
            Logger.getLogFile()?.let {
                // Log file exist so share the log file
                // Create shareable intent object.
                val share = Intent(Intent.ACTION_SEND);
                share.type = "text/*";
                val uri = FileProvider.getUriForFile(
                    requireActivity(),
                    "com.octo.mbcd.fileprovider",
                    it
                )
                share.putExtra(Intent.EXTRA_STREAM, uri)
                val chooser = Intent.createChooser(share, getString(R.string.share_log_file_title))
                // Targets are resolved from the share intent with MATCH_DEFAULT_ONLY; if the
                // package manager is unavailable the chooser is never started.
                val resInfoList = context?.packageManager?.queryIntentActivities(
                    share,
                    PackageManager.MATCH_DEFAULT_ONLY
                )
                if (resInfoList != null) {
                    // Give every app able to handle the share access to the file
                    resInfoList.forEach {
                        val packageName = it.activityInfo.packageName;
                        context?.grantUriPermission(
                            packageName,
                            uri,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                        );
                    }
                    startActivity(chooser)
                }
            }
        } catch (e: java.lang.Exception) {
            Log.e("diagnosticLog",e.toString())
        }
    }

    /**
     * Jumps straight to the newest line. The scroll listener is detached first so the jump cannot
     * reset isAtBottom, then reattached after 300 ms; isAtBottom is forced true so later chunks
     * keep following.
     */
    private fun onNewLogsClicked(scrollListener: RecyclerView.OnScrollListener, view: View) {
        val logList: RecyclerView = requireView().findViewById(R.id.log_list)
        logList.removeOnScrollListener(scrollListener)
        // Reassigning the same adapter rebinds the list, which is then moved to the last entry.
        logList.adapter = adapter
        logList.scrollToPosition((adapter?.itemCount ?: 0) - 1)

        requireView().findViewById<TextView>(R.id.new_logs_btn)
            .setGone(false)
        isAtBottom = true

        // Listen to scrolling again once the list has been reset
        logList.postDelayed({
            requireView().findViewById<RecyclerView>(R.id.log_list)
                .addOnScrollListener(scrollListener)
        }, 300)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Clears both the Logger's store and the list, and returns the view to its empty state:
     * placeholder visible, action group hidden, setGone(false) on the new-logs button.
     */
    private fun onClearClicked(view: View) {
        Logger.reset()
        requireView().findViewById<TextView>(R.id.place_holder).setVisible(true)
        requireView().findViewById<Group>(R.id.action_grp)
            .setVisible(false)
        requireView().findViewById<TextView>(R.id.new_logs_btn).setGone(false)
        adapter?.clear()
    }

    /**
     * The clip's label comes from R.string.text_copied and its text is the full log from
     * Logger.getLogs().
     */
    private fun copyLogs(view: View) {
        val clipBoard =
            requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = ClipData.newPlainText(getString(R.string.text_copied), Logger.getLogs())
        // A too-large transaction and any other runtime failure from setPrimaryClip end in the
        // same message suggesting share instead; the stack trace goes to standard error.
        try {
            clipBoard.setPrimaryClip(clipData)
            Toast.makeText(requireActivity(), getString(R.string.logs_copied), Toast.LENGTH_SHORT).show()
        } catch (exception: TransactionTooLargeException) {
            exception.printStackTrace()
            Toast.makeText(
                context,
                getString(R.string.text_too_long_for_copying_share_instead),
                Toast.LENGTH_SHORT
            )
                .show()
        } catch (exception: RuntimeException) {
            exception.printStackTrace()
            Toast.makeText(
                context,
                getString(R.string.text_too_long_for_copying_share_instead),
                Toast.LENGTH_SHORT
            )
                .show()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.log_fragment, container, false)
        return view
    }

    /**
     * Unregisters the Logger listener added in onViewCreated, so new lines stop reaching this
     * fragment's views after dismissal.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        Logger.removeListener()
    }
}
