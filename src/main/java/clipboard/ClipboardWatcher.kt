/*
 * Watches the system clipboard between startWatching and stopWatching and, if the clip changed in
 * that window, overwrites it with a single space when watching stops. The shared listening flag
 * makes repeated start or stop calls no-ops. lastText, reset on each start, records whether any
 * change was seen.
 */
package clipboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.ralrerix.android.MstrApplication

object ClipboardWatcher : ClipboardManager.OnPrimaryClipChangedListener {
    private var listening: Boolean = false
    private var lastText: String? = null

    private fun readPrimaryClip(context: Context): String {
        val clipboardManager = getClipboardManager(context)
        val primaryClip = clipboardManager?.primaryClip
        var clipText: CharSequence? = null
        if (primaryClip != null && primaryClip.itemCount > 0) {
            // Only the first item's text is read; a missing manager, a missing clip, no items or
            // an item without text all give an empty string.
            clipText = primaryClip.getItemAt(0).text
        }

        return clipText?.toString() ?: ""
    }

    private fun getClipboardManager(context: Context): ClipboardManager? {
        return context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
    }

    private fun copyToClipboard(context: Context, text: String) {
        val clip = ClipData.newPlainText(" ", text)
        val clipboardManager = getClipboardManager(context)

        clipboardManager?.setPrimaryClip(clip)
    }

    fun stopWatching(context: Context) {
        if (listening) {
            val clipboardManager = getClipboardManager(context)
            clipboardManager?.removePrimaryClipChangedListener(this)

            if (lastText != null) {
                // 监听期间剪贴板有变化时，用空白内容覆盖剪贴板
                copyToClipboard(context, " ")
            }
            listening = false
        }
    }

    fun startWatching(context: Context) {
        if (!listening) {
            val clipboardManager = getClipboardManager(context)
            clipboardManager?.addPrimaryClipChangedListener(this)
            listening = true
            lastText = null
        }
    }

    override fun onPrimaryClipChanged() {
        val application = MstrApplication.getInstance()
        val text = readPrimaryClip(application)

        // Even an empty reading sets lastText to a non-null value, so any change triggers the
        // overwrite in stopWatching.
        lastText = text
    }
}
