package app.prompt;

import app.report.CellData;
import app.report.ReportBinding;

import com.ralrerix.android.ui.controller.ItemSearchModel;

import java.util.List;

/**
 * Extends DataItem, so every element source also answers key, label, mode and validity queries.
 */
public interface ElementSourceImpl extends DataItem {
    ItemSearchModel getController();

    int getAnswerCount();

    String getDisplayText();

    ReportBinding getDataType();

    List<?> getItems();

    String getText();

    int getSelectedIndex();

    ValidationResult validate(List<?> list);

    void setAnswers(List<CellData> list);
}
