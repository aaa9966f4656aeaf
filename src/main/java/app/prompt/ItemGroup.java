package app.prompt;

import app.config2.Project;

import app.report.ReportLink;

import java.util.List;

/**
 * Prompts come back typed as DataItem, so callers see only that contract.
 */
public interface ItemGroup {
    public interface ItemSelectionListener {
        void onSelect(int position, boolean isValid);
    }

    /** The text prompt with this key, or the first text prompt for an empty key. */
    DataItem findPrompt(String key);

    int getCount();

    /** The number of prompts the server sent, including those no prompt class reads. */
    int getPromptCount();

    List<DataItem> getItems();

    /** Whether every required prompt has an answer. */
    boolean hasAnswers();

    void reset();

    void bind(Project source);

    /** Matches the answers a link carries to the prompts. */
    void setLink(ReportLink link);

    /** True when every prompt is answered now; otherwise the callback tells when they are. */
    boolean prepareAnswers(PromptAnswerCallback callback);

    String getAnswerXML();

    public interface PromptAnswerCallback {
        void onAnswered();
    }
}
