/*
 * A prompt whose answer is a list of elements, read from JSON by readFromJson and shown through an
 * ItemSearchModel, or through a StringSelectorController of names when the style is Calendar and
 * an organization id is set. answers hold the elements from the JSON answer; suggestions start as
 * a copy of them and are replaced by setSuggestions, reset and a successful submission, and
 * buildXml writes them, sorted by value, into the answer XML. Validation counts the list
 * controller's items when it exists, and suggestions otherwise, against required, minAnswers and
 * maxAnswers. canSubmit sends the list controller's values as a request through a BlockCache and,
 * on load, replaces suggestions with the returned block before calling back.
 */
package app.report;

import android.content.Context;
import android.util.Xml;

import app.logging.AppLog;
import app.prompt.ElementSourceImpl;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.ui.controller.BaseSearchModel;
import com.ralrerix.android.ui.controller.BlockCache;
import com.ralrerix.android.ui.controller.ItemSearchModel;
import com.ralrerix.android.ui.controller.StringSelectorController;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import math.tree.Node;
import math.tree.NodeFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

class SuggestPrompt extends BasePrompt implements ElementSourceImpl {
    /**
     * Shows the answers or suggestions; getListModel returns it only when listController is null.
     */
    private ItemSearchModel controller = new ItemSearchModel();
    /**
     * Created in readFromJson only for a calendar with an organization; while set it supplies the
     * answer list to validation, getAnswerItems and submission.
     */
    private StringSelectorController listController;
    /**
     * Set by submitSearch and by the cache callbacks; isValid reports it.
     */
    private boolean answerSubmitted = false;
    private List<CellData> suggestions;
    /**
     * Elements read from the JSON answer; reset restores suggestions from them.
     */
    private List<CellData> answers;
    private String fullResult;

    private FormField organization;
    /**
     * Taken from the organization's date form id; isCalendarWithOrg checks only that it is
     * non-null, so an empty id also counts.
     */
    private String orgId;
    private int minAnswers;
    private int maxAnswers;

    SuggestPrompt() {
        super();
        answers = new ArrayList<>();
        suggestions = new ArrayList<CellData>();
    }

    /**
     * Lets the anonymous cache callback set the flag.
     */
    static void setSubmitted(SuggestPrompt prompt, boolean val) {
        prompt.answerSubmitted = val;
    }

    @Override
    public ItemSearchModel getController() {
        return controller;
    }

    @Override
    public void reset() {
        if (controller != null) {
            controller.setItems(answers);
        }
        if (isCalendarWithOrg()) {
            if (listController != null) {
                List<String> answerList = new ArrayList<>();
                if (answers != null) {
                    for (CellData item : answers) {
                        answerList.add(item.getName());
                    }
                }
                listController.setItems(answerList);
            }
        }
        suggestions.clear();
        suggestions.addAll(answers);
    }

    /*
     * When what is 2 the list shows the answers, when 1 the suggestions.
      */
    @Override
    public void updateListView(int what) {
        // Any other value leaves the controller's items unchanged.
        if (what == 2) {
            controller.setItems(answers);
        } else if (what == 1) {
            controller.setItems(suggestions);
        }
    }

    @Override
    public int getMaxAnswers() {
        return maxAnswers;
    }

    @Override
    public String getOrgId() {
        // Reads the organization's subtitle, not orgId, which comes from the date form id.
        if (organization != null) {
            return organization.getSubtitle();
        }
        return null;
    }

    @Override
    public ReportBinding getOrganization() {
        return organization;
    }

    @Override
    public String getFullResult() {
        return fullResult;
    }

    @Override
    public void setSuggestions(List<CellData> suggests) {
        // Copies into the existing list, so references to suggestions stay valid; null just
        // empties it.
        suggestions.clear();
        if (suggests != null) {
            suggestions.addAll(suggests);
        }
    }

    @Override
    void buildXml() {
        XmlSerializer s;
        try {
            s = Xml.newSerializer();

            StringWriter writer = new StringWriter();
            s.setOutput(writer);
            s.startDocument("UTF-8", true);

            s.startTag("", "pa")
                    .attribute("", "pt", dataPromptType + "")
                    .attribute("", "did", location.dossierId)
                    .attribute("", "tp", location.objectType + "")
                    .attribute("", "pin", location.pinValue + "");
            {
                s.startTag("", "mi");
                {
                    s.startTag("", "es");
                    {
                        // The "at" element is written only when the JSON had an "orgn" object.
                        if (organization != null) {
                            s.startTag("", "at");
                            {
                                s.attribute("", "did", organization.getSubtitle())
                                        .attribute("", "tp", organization.getSortOrder() + "")
                                        .attribute("", "stp", organization.getSubType() + "")
                                        .attribute("", "n", organization.getName());
                            }
                            s.endTag("", "at");
                        }
                        // Sorts suggestions in place by value, so the stored list keeps this order
                        // after the XML is built; elements that are equal compare as 0.
                        Collections.sort(suggestions, new Comparator<CellData>() {
                            @Override
                            public int compare(CellData o1, CellData o2) {
                                if (o1 != null && o2 != null && !o1.equals(o2)) {
                                    return o1.getValue().compareTo(o2.getValue());
                                }
                                return 0;
                            }
                        });
                        for (CellData item : suggestions) {
                            s.startTag("", "e");
                            {
                                // For a SearchSuggestion, getLength is its count of unescaped ':'
                                // in the value.
                                s.attribute("", "ei", item.getValue())
                                        .attribute("", "emt", item.getDataType() + "")
                                        .attribute("", "art", item.getLength() + "")
                                        .attribute("", "disp_n", item.getName());
                            }
                            s.endTag("", "e");
                        }
                    }
                    s.endTag("", "es");
                }
                s.endTag("", "mi");
            }
            s.endTag("", "pa");
            s.endDocument();

            // Drops the XML declaration
            xmlContent = writer.toString().substring(56);
        } catch (Exception ex) {
            AppLog.ignore(ex);
        }
    }


    @Override
    public String getInvalidAnswerMessage(Context context)
    {
        if (listController != null) {
            return buildErrorMessage(context, listController.getItems());
        }
        return buildErrorMessage(context, suggestions);
    }

    /**
     * Returns the validation message for the given answers, or null when they are valid.
     * @param context The context used to load the messages
     * @param list of answers to check
     * @return the message, or null
     */
    public String buildErrorMessage(Context context, List<?> list) {
        // Checks run in order: required with no answers, then too few, then too many, and only the
        // first failure is reported. With minAnswers 3 and one answer the message gets 2, and with
        // the default maxAnswers of Integer.MAX_VALUE the last check never fails.
        if (context == null) {
            throw new RuntimeException("Null context when attempting to get invalid answer message");
        }
        int answerCount = 0;
        if (list != null) {
            answerCount = list.size();
        }
        if (required && answerCount == 0) {
            return context.getString(R.string.answerRequired);
        } else if (answerCount < minAnswers) {
            if (minAnswers == 1)
                return String.format(context.getString(R.string.oneAnswerNeeded));
            return String.format(context.getString(R.string.moreAnswersNeeded), minAnswers - answerCount);
        } else if (answerCount > maxAnswers) {
            return String.format(context.getString(R.string.tooManyAnswers), maxAnswers, answerCount);
        }
        return null;
    }


    @Override
    protected ElementType2 createStyle() {
        String sty = getProperty("DisplayStyle");
        if (sty == null) {
            return ElementType2.Unsupported;
        } else if (sty.equals("Calendar") && !controller.isLocalSearch()) {
            return ElementType2.Calendar;
        }
        else {
            return ElementType2.AttributeElement;
        }
    }

    @Override
    void readFromJson(JSONObject json) {
        // Base fields first, so promptSpec is in place for getProperty and getType below.
        super.readFromJson(json);
        boolean hasOrg = false;
        JSONObject jsonOrg = json.optJSONObject("orgn");
        if (jsonOrg != null) {
            // hasOrg is set only when the organization has a non-empty date form id.
            organization = new FormField();
            organization.parseJson(jsonOrg);
            orgId = organization.getDateFormId();
            if (orgId != null && !orgId.isEmpty()) {
                hasOrg = true;
            }
        }
        if (json.has("suggest")) {
            JSONArray suggestions = json.optJSONArray("suggest");
            ArrayList<CellData> suggestionItems = new ArrayList<>();
            for (int i = 0; i < suggestions.length(); i++) {
                JSONObject item = suggestions.optJSONObject(i);
                if (item != null) {
                    SearchSuggestion search = new SearchSuggestion();
                    search.parseJson(item);
                    suggestionItems.add(search);
                }
            }

            // The raw JSON array is passed along with the parsed items.
            controller.setResults(suggestionItems, suggestions);
        }
        if (json.optJSONObject("ans") != null) {
            JSONObject jsonAnswer = json.optJSONObject("ans");
            if (jsonAnswer.has("elms")) {
                JSONArray items = jsonAnswer.optJSONArray("elms");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    SearchSuggestion search = new SearchSuggestion();
                    search.parseJson(item);
                    // Answers are appended, not replaced, and are also copied into suggestions as
                    // the starting selection.
                    answers.add(search);
                }
                suggestions.addAll(answers);
            }
            controller.setItems(answers);
            // The list controller exists only for a calendar with an organization; getType()
            // caches its result on the first call.
            if (isCalendarWithOrg()) {
                List<String> answerList = new ArrayList<>();
                for (CellData ce : answers) {
                    answerList.add(ce.getName());
                }
                listController = new StringSelectorController();
                listController.setItems(answerList);
            }
        }

        // Missing bounds give 0 and Integer.MAX_VALUE, so without them only the required check can
        // fail validation.
        this.minAnswers = json.optInt("min", 0);
        this.maxAnswers = json.optInt("max", Integer.MAX_VALUE);


        String searchBox = getProperty("DisplaySearchBox");
        String searchRequired = getProperty("SearchRequired");
        String displayStyle = getProperty("DisplayStyle");

        // Barcode forces searchBox to "-1", so the controller becomes loadable below.
        if ("Barcode".equals(displayStyle)) {
            controller.setFiltered(true);
            searchBox = "-1";
        } else if ("GeoLocation".equals(displayStyle)) {
            controller.setGeoEnabled(true);
        }
        // Loadable when DisplaySearchBox is absent or "-1"; more results are flagged only if
        // SearchRequired is also "-1".
        controller.setLoadable(searchBox == null || searchBox.equals("-1"));
        if ((searchBox == null || searchBox.equals("-1")) && (searchRequired != null && searchRequired.equals("-1"))) {
            controller.setHasMoreResults(true);
        }

        // listController is non-null here only if it was created above for a calendar with an
        // organization.
        if (hasOrg) {
            if (controller != null) {
                controller.setSelectedType(14);
            }
            if (listController != null) {
                listController.setSelectedType(14);
            }
        }
        JSONObject jFres = json.optJSONObject("fres");
        if (jFres != null) {
            fullResult = jFres.optString("xml");
        }

    }

    boolean isCalendarWithOrg() {
        return (getType() == ElementType2.Calendar && orgId != null);
    }

    @Override
    public void setDisplayMode(int originalType) {
        // Forwards the mode to whichever controllers exist.
        super.setDisplayMode(originalType);
        if (controller != null) {
            controller.setLocale(originalType);
        }
        if (listController != null) {
            listController.setLocale(originalType);
        }
    }

    @Override
    public List<?> getAnswerItems() {
        List<CellData> list = suggestions;
        if (listController != null) {
            list = (List) listController.getItems();
        }
        return list;
    }

    @Override
    public boolean isValid() {
        // Reports whether the last submission completed successfully; canSubmit clears it first.
        return answerSubmitted;
    }

    // Required when the minimum answer is greater than 0.
    @Override
    public boolean isRequired() {
        // Also true when the JSON marked the prompt required, even with minAnswers 0.
        if (super.isRequired() || getMinAnswers() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public int getMinAnswers() {
        return minAnswers;
    }

    @Override
    public boolean hasAnswer() {
        // True when the JSON set hasAns or the current suggestions are not empty.
        if (!hasAnswer && (suggestions == null || suggestions.size() <= 0)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isSatisfied() {
        // Uses the same list as getAnswerItems and only the valid flag of validateAnswers, which
        // also marks the prompt validated.
        List<CellData> list = suggestions;
        if (listController != null) {
            list = (List) listController.getItems();
        }
        ValidationResult result = validateAnswers(list);
        return result.valid;

    }

    /**
     * Loads the selected values as new suggestions.
     *
     * @param callback notified once the suggestions are loaded
     */
    @Override
    public boolean canSubmit(Callback callback) {
        // Returns true at once when there is nothing to request; on the request path the flag was
        // cleared and is true only if the success callback has already run when refreshBlocks
        // returns.
        answerSubmitted = false;
        submitSearch(callback);
        return answerSubmitted;
    }

    private void submitSearch(Callback callback) {
        // On these two early returns the callback is not called; the caller relies on the true
        // return value.
        if (listController == null) {
            answerSubmitted = true;
            return;
        }
        List<String> values = (List<String>) listController.getItems();
        int count = values.size();
        if (count == 0) {
            // No value to submit.
            this.setSuggestions(null);
            answerSubmitted = true;
            return;
        }
        answerSubmitted = false;

        // Submit the request
        ReportBinding folder = new FormField(21);
        int fraction;
        if (isCalendarWithOrg()) {
            folder.setTitle(orgId);
            fraction = 14;
        } else {
            fraction = 8;
        }
        String firstValue = values.get(0);
        DefaultPromptRequest request = new DefaultPromptRequest();
        NodeFactory report = request.getRequest();
        // The first value goes into the fraction node and each further value becomes a text child,
        // so three values give one node with two children.
        Node answerNode = report.createFraction(organization, folder, 22, fraction, firstValue);
        for (int i = 1; i < count; i++) {
            answerNode.addChild(report.createTextNode(values.get(i)));
        }
        report.attach(answerNode);


        // Create the cache and its complete / error callback
        BlockCache.CacheKey key = new BlockCache.CacheKey();
        // The key combines the record's project id, or null without a record, the organization's
        // subtitle and the request's key name.
        key.filter = (getRecord() != null ? getRecord().getProjectId() : null);
        key.objectId = getOrganization().getSubtitle();
        key.parentId = request.getKeyName();
        BlockCache mCache = new BlockCache(count, 1);
        mCache.setCurrentKey(key);

        BlockCache.LoadCallback onRefresh = new BlockCache.LoadCallback() {
            @Override
            public void onLoaded(BlockCache cache) {
                // On success the loaded block replaces the suggestions before the callback runs;
                // on error the callback runs with the prompt not submitted.
                SuggestPrompt.this.setSuggestions(cache.getBlock(0));
                setSubmitted(SuggestPrompt.this, true);
                callback.complete();

            }

            @Override
            public void onError(String title, int code) {
                setSubmitted(SuggestPrompt.this, false);
                callback.complete();
            }
        };
        mCache.refreshBlocks(MstrApplication.getInstance(), onRefresh);
    }

    @Override
    public ValidationResult validateAnswers(List<?> answerset) {
        // Marks the prompt validated even when the list passes. With minAnswers 1, maxAnswers 3
        // and four items the error is EnumAnswerTooMany; a required prompt with no items reports
        // EnumNoAnswerInRequired before the bounds are checked.
        validated = true;
        ValidationResult ret = new ValidationResult(required, minAnswers, maxAnswers);
        int count = 0;
        if (answerset != null) {
            count = answerset.size();
        }
        if (((this.required) && (count == 0))) {
            ret.valid = false;
            ret.error = ValidationError.EnumNoAnswerInRequired;
        } else if ((count < minAnswers) || (count > maxAnswers)) {
            ret.valid = false;
            ret.error = (count < minAnswers) ? ValidationError.EnumAnswerTooFew : ValidationError.EnumAnswerTooMany;
        }
        return ret;
    }

    @Override
    public BaseSearchModel<?> getListModel() {
        // The list controller takes precedence whenever it exists.
        return listController != null ? listController : controller;
    }
}
