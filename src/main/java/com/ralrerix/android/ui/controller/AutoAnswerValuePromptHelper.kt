/*
 * Answers a text value prompt automatically with text that arrives by local broadcast while an
 * activity is resumed. Link configs are read from a raw JSON resource on a background thread and
 * merged on the UI thread into one list shared by every activity. When a broadcast arrives and the
 * current document is ready, the first config that builds a link for that document wins, and
 * navigation carries the text along. Otherwise the text is written into the target prompt of the
 * handler's data set. initialize must be called for each activity so that its receiver follows
 * that activity's lifecycle.
 */
package com.ralrerix.android.ui.controller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import broadcast.LocalBroadcaster
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.infrastructure.DialogUtils
import com.ralrerix.android.ui.activity.MstrBaseActivity
import executor.BackgroundExecutor
import executor.UiExecutor
import app.logging.AppLog
import app.prompt.ItemGroup
import app.report.ReportLink
import app.report.TextPrompt
import com.ralrerix.android.R
import app.data.StreamUtil
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers a value prompt automatically with a text received by local broadcast, either by opening a link that is
 * configured in a raw resource or by filling in the matching prompt of the current document.<br>
 * Config format example:<br>
 * { "project_id":"B7CA92F04B9FAE8D941C3E9B7E0CD754", "source_ids":
 * ["C1D40C0C4D0BB74EBFE4ECA36D6535EA"]
 * <br>
 * , "pass_answers":true, "target_id":"8E5083AE4258B8E69BF6289B69247CEE", "target_prompt_id":"Prompt2"}<br>
 */
class AutoAnswerValuePromptHelper {

    /**
     * One validated config entry. The init checks throw IllegalArgumentException on bad ids, and
     * parseConfig catches that and drops the entry.
     */
    data class LinkConfig(
        private val projectId: String?,
        private val baseIds: List<String>,
        private val targetId: String,
        private val targetPromptId: String?,
        private var passAnswers: Boolean,
        private var selectorMode: Int,
        private val targetReport: Boolean
    ) {

        init {
            // Accepts either no project id with at least one base id, or a project id of letters
            // and digits. A missing target_id arrives as an empty string, fails the pattern and
            // rejects the entry.
            require(projectId == null && baseIds.isNotEmpty() || projectId != null && alphanumericPattern.matches(projectId))
            baseIds.forEach {
                require(alphanumericPattern.matches(it))
            }
            require(alphanumericPattern.matches(targetId))

            // Any mode other than 0, 1 or 2 falls back to 0, so 5 becomes 0.
            if (selectorMode !in listOf(0, 1, 2)) {
                selectorMode = 0
            }
        }

        fun getTargetId(): String = targetId

        fun getTargetPromptId(): String? = targetPromptId

        fun hasNoBaseIds(): Boolean = baseIds.isEmpty()

        /**
         * Returns null when the document is unknown or is already the target, so a document never
         * links to itself.
         */
        fun createLinkUrl(docState: DocumentState): String? {
            val docId = docState.getDocumentId()
            if (docId == null || docId == targetId) {
                return null
            }

            // Matches when base ids are listed and contain the current document, and the project
            // is either unconstrained or equal.
            val projectMatched =
                (projectId == null || projectId == docState.getProjectId()) && !hasNoBaseIds() && baseIds.contains(
                    docState.getDocumentId()
                )
            // With no base ids, the entry matches any document of its project. init guarantees a
            // project id in this case.
            val filterBlockMatched = projectId == docState.getProjectId() && hasNoBaseIds()

            if (projectMatched || filterBlockMatched) {
                val origin = docState.getMessageId()
                var originPara = ""
                if (origin != null && origin.length > 0) {
                    originPara = "&originMessageID=$origin"
                }
                // Example: mode 2 with message id M1 gives the suffix
                // "&originMessageID=M1&selectorMode=2".
                val selModeLiteral = when (selectorMode) {
                    1, 2 -> "&selectorMode=$selectorMode"
                    else -> ""
                }
                var suffix = ""
                // Modes 1 and 2 always append the origin and the mode. Mode 0 appends the origin
                // only when passAnswers is set, and otherwise appends nothing.
                if (selectorMode in 1..2) {
                    suffix = originPara + selModeLiteral
                } else if (passAnswers) {
                    suffix = originPara
                }

                // targetReport chooses between the report URL form and the document URL form, and
                // both end with the target id.
                return (if (targetReport) {
                    "mstrWeb?evt=4001&src=mstrWeb.4001&reportViewMode=1&reportID=$targetId"
                } else {
                    "mstrWeb?evt=2048001&src=mstrWeb.oivm.rwb.2048001&visMode=0&currentViewMedia=1&objectID=$targetId"
                }) + suffix
            }
            return null
        }
    }

    /**
     * A snapshot of the screen's document that the handler supplies each time an answer arrives.
     */
    data class DocumentState(
        private val projectId: String?,
        private val documentId: String?,
        private val documentReady: Boolean,
        private val messageId: String?,
        private val type: Int,
        private val srcPromptsAnswerXml: String
    ) {
        fun getDocumentId(): String? = documentId
        fun isDocumentReady(): Boolean = documentReady
        fun getMessageId(): String? = messageId
        fun getProjectId(): String? = projectId
    }

    /**
     * Implemented by the screen, which provides the document state and data set and performs
     * navigation, re-prompting and editing.
     */
    interface PromptHandler {
        fun getDocumentState(): DocumentState
        fun isPromptPageVisible(): Boolean
        fun onPromptAnswered(textInputPrompt: TextPrompt, isActivityShown: Boolean)
        fun getDataSet(): ItemGroup?
        fun navigateToDocument(reportLink: ReportLink)
        fun reprompt()
        fun showPromptEditor(prompt: TextPrompt)
    }

    /**
     * Holds the activity and handler weakly so the registered receiver does not keep them alive.
     * Once either is collected, answers are ignored.
     */
    private class PromptReceiver(activity: MstrBaseActivity, promptHandler: PromptHandler) : BroadcastReceiver() {

        private val activityRef = WeakReference(activity)
        private val promptHandlerRef = WeakReference(promptHandler)
        override fun onReceive(context: Context?, intent: Intent?) {
            // The extra's name comes from a string resource, and intents without it do nothing.
            val textAnswer =
                intent?.getStringExtra(MstrApplication.getInstance().getString(R.string.AUTO_ANSWER_PARAM))
            if (textAnswer != null) {
                handleAnswer(textAnswer)
            }
        }

        /**
         * The first config whose target is the current document supplies the prompt id. The result
         * is null when no config targets it.
         */
        private fun findTargetPromptId(docId: String?) = configs.firstOrNull { it.getTargetId() == docId }?.getTargetPromptId()

        private fun tryAutoAnswer(
            promptHandler: PromptHandler,
            textAnswer: String,
            docState: DocumentState,
            activity: MstrBaseActivity
        ): Boolean {
            // Config order decides which link wins, because the first config that yields a URL is
            // used. Returns true even when offline, after showing the alert, so the caller skips
            // filling the prompt.
            configs.firstNotNullOfOrNull { it.createLinkUrl(docState)?.to(it) }?.also { (url, config) ->
                if (MstrApplication.getInstance().isOnlineAccessible) {
                    val reportLink = ReportLink()
                    reportLink.parseLink(url)
                    // The answer text and target prompt id travel inside the link to the navigated
                    // document.
                    reportLink.outputUrl = textAnswer
                    reportLink.outputLabel = config.getTargetPromptId()
                    promptHandler.navigateToDocument(reportLink)
                } else {
                    DialogUtils.showAlert(activity, activity.getString(R.string.OFFLINE_NETWORK_ERROR), null)
                }
                return true
            } ?: run {
                return false
            }
        }

        private fun handleAnswer(textAnswer: String) {
            // An empty answer is ignored.
            if (textAnswer.isEmpty()) {
                return
            }
            val activity = activityRef.get()
            val promptHandler = promptHandlerRef.get()
            val mstrApp = MstrApplication.getInstance()

            // Acts only when the activity is alive, is the current one, has window focus, is not
            // pending resume and shows no overlay.
            if (activity == null || promptHandler == null || activity !== mstrApp.currentActivity || !activity.hasWindowFocus() || mstrApp.isPendingResume || Commander.isOverlayShowing(
                    activity
                )
            ) {
                AppLog.infoTagged(TAG, "UI state not good.")
                return
            }

            val docState = promptHandler.getDocumentState()
            // Link navigation is tried only for a ready document. Otherwise, or when no link
            // matches, the answer goes to the prompt.
            if (docState.isDocumentReady()) {
                // open the link configured for this document, if there is one
                if (tryAutoAnswer(promptHandler, textAnswer, docState, activity)) {
                    return
                }
            }

            // Stops when there is no data set or no prompt matches the configured id.
            val promptItem = promptHandler.getDataSet()?.findPrompt(findTargetPromptId(docState.getDocumentId())) ?: return

            if (promptItem is TextPrompt) {
                AppLog.infoTagged(TAG, "we've got the value prompt.")
                val isActivityShown = promptHandler.isPromptPageVisible()
                AppLog.infoTagged(TAG, "prompt page visible: $isActivityShown.")
                promptItem.setText(textAnswer)
                // A valid answer is reported as answered. An invalid one opens the editor if the
                // prompt page is visible, and otherwise is stored as the text result before
                // re-prompting.
                if (promptItem.isValid()) {
                    AppLog.infoTagged(TAG, "new answer $textAnswer is valid.")
                    promptHandler.onPromptAnswered(promptItem, isActivityShown)
                } else if (isActivityShown) {
                    promptHandler.showPromptEditor(promptItem)
                } else {
                    promptItem.setTextResult(textAnswer)
                    promptHandler.reprompt()
                }
            }

        }
    }

    companion object {
        /**
         * Once set, later initialize calls return without clearing or reloading configs.
         */
        private var loading = false
        private val alphanumericPattern = "[A-Za-z0-9]+".toRegex()

        /**
         * Shared by all activities. It is cleared by loadConfigs and filled only by mergeConfigs
         * on the UI thread.
         */
        private val configs = mutableListOf<LinkConfig>()

        /**
         * Call once per activity. The receiver is registered on each resume and unregistered on
         * each pause, so answers arrive only while the activity is in the foreground.
         */
        @JvmStatic
        fun initialize(activity: MstrBaseActivity, promptHandler: PromptHandler) {
            AppLog.infoTagged(TAG, "initialize for $activity")
            loadConfigs()
            val receiver = PromptReceiver(activity, promptHandler)
            val observer = object : LifecycleEventObserver {
                override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                    when (event) {
                        Lifecycle.Event.ON_RESUME -> {
                            LocalBroadcaster.getInstance(activity).registerReceiver(
                                receiver,
                                IntentFilter(activity.getString(R.string.AUTO_ANSWER_ACTION))
                            )
                        }
                        Lifecycle.Event.ON_PAUSE -> {
                            LocalBroadcaster.getInstance(activity).unregisterReceiver(receiver)
                        }
                        Lifecycle.Event.ON_DESTROY -> {
                            // Removes the observer on destroy so the lifecycle holds no reference
                            // to it afterwards.
                            activity.lifecycle.removeObserver(this)
                        }
                        else -> {}
                    }
                }
            }
            activity.lifecycle.addObserver(
                observer
            )
        }

        /**
         * A null object yields null, and so does any exception, including a failed LinkConfig
         * check, so bad entries are skipped.
         */
        private fun parseConfig(obj: JSONObject?): LinkConfig? {
            val jsonObject = obj ?: return null
            try {
                val projectId: String? = jsonObject.optString("project_id", null)
                // An absent source_ids gives an empty list. An array keeps its non-empty strings,
                // so ["", "A1"] gives ["A1"], while [""] rejects the entry, as does any other
                // type.
                val baseIds: List<String> = when (val sourceIds = jsonObject.opt("source_ids")) {
                    null -> emptyList()
                    is JSONArray -> {
                        (0 until sourceIds.length()).map { sourceIds.optString(it) }
                            .filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() } ?: return null
                    }
                    else -> return null
                }
                // Missing flags default to false and a missing selector mode defaults to 0.
                val passAnswers = jsonObject.optBoolean("pass_answers", false)
                val selectorMode = jsonObject.optInt("selector_mode", 0)
                val tarReport = jsonObject.optBoolean("report", false)
                val targetId = jsonObject.optString("target_id")
                val targetPromptId = jsonObject.optString("target_prompt_id", null)
                return LinkConfig(
                    projectId,
                    baseIds,
                    targetId,
                    targetPromptId,
                    passAnswers,
                    selectorMode,
                    tarReport
                )
            } catch (e: Exception) {
                return null
            }
        }

        private fun loadConfigs() {
            if (loading) {
                return
            }
            loading = true
            configs.clear()

            // Reading happens on a background thread, and the result is posted back to the UI
            // thread.
            BackgroundExecutor.execute { loadConfigsFromRaw() }
        }

        /**
         * Skips elements that are not objects or fail parsing, so the result may be shorter than
         * the array.
         */
        fun parseConfigs(jsonArray: JSONArray): List<LinkConfig> {
            return (0 until jsonArray.length()).mapNotNull { parseConfig(jsonArray.optJSONObject(it)) }
        }

        private fun loadConfigsFromRaw() {
            val parsed: List<LinkConfig> = try {
                val context: Context = MstrApplication.getInstance()
                val inputStream = context.resources.openRawResource(R.raw.AUTO_ANSWER_CONFIG)
                val jsonString = StreamUtil.readLines(inputStream)
                parseConfigs(JSONArray(jsonString))
            } catch (e: Exception) {
                emptyList()
            }

            UiExecutor.post { mergeConfigs(parsed) }
        }

        /**
         * Appends the new entries, then moves configs without base ids to the end in their
         * original order, so [A without base ids, B with base ids] becomes [B, A]. Entries that
         * list specific documents are therefore tried before project-wide ones.
         */
        private fun mergeConfigs(parsed: List<LinkConfig>) {
            configs.addAll(parsed)

            // configs without base ids are moved to the end of the list
            configs.filter { it.hasNoBaseIds() }.also {
                configs.removeAll(it)
                configs.addAll(it)
            }
        }
    }
}
/**
 * The log tag used by every message in this file.
 */
private const val TAG = "auto_value_prompt"
