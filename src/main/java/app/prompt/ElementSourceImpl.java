/*
 * Describes a data item answered by choosing elements from a list, with its list controller,
 * bounds on the answer count, suggestions to offer and a check of a proposed answer list.
 */
package app.prompt;

import app.report.CellData;
import app.report.ReportBinding;

import com.ralrerix.android.ui.controller.ItemSearchModel;

import java.util.List;

public interface ElementSourceImpl extends DataItem {
    ItemSearchModel getController();

    /** 2 shows the answers, 1 the suggestions. */
    void updateListView(int what);

    int getMaxAnswers();

    int getMinAnswers();

    String getOrgId();

    ReportBinding getOrganization();

    String getFullResult();

    void setSuggestions(List<CellData> suggestions);

    List<?> getAnswerItems();

    ValidationResult validateAnswers(List<?> answers);
}
