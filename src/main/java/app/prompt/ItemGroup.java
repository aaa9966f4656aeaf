package app.prompt;

import app.config2.Project;

import app.report.ReportLink;

import java.util.List;

/**
 * Prompts come back typed as DataItem, so callers see only that contract.
 */
public interface ItemGroup {
    public interface ItemSelectionListener {
        void onSelect(int n, boolean b);
    }

    DataItem findPrompt(String str);

    int getCount();

    int getIndex();

    String getName();

    List<DataItem> getPrompts();

    boolean isComplete();

    void refresh();

    void setFormatter(Project format);

    void setListener(ReportLink listener);

    boolean accept(ElementSourceImpl source);

    public interface PromptAnswerCallback {
        void onAnswered();
    }
}
