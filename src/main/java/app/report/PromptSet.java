/*
 * Holds a report's prompts loaded from JSON, records which of them already carry answers from a
 * link, and derives a visible subset that leaves those answered prompts out. setLink takes answers
 * from one source of the link: answers XML, URL query parameters, or the prompt request id parsed
 * as XML. It stores matched prompts as AnswerEntry records and then rebuilds visiblePrompts.
 * showAll switches getSize and getItem between the full list and the visible subset, while
 * getCount, getItems, getAnswerXML and the answer checks use the full list. loadFromJson must run
 * before setLink, because answers are only matched against prompts already loaded.
 */
package app.report;

import android.text.TextUtils;
import android.util.Xml;

import app.config2.Project;
import app.logging.AppLog;
import app.prompt.AttributeDataItem;
import app.prompt.DataItem;
import app.prompt.ElementSourceImpl;
import app.prompt.ItemGroup;
import com.ralrerix.android.ui.controller.Commander;
import elements.DataElement;
import elements.DataSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PromptSet implements ItemGroup, DataSource {
    List<DataItem> prompts = new ArrayList<>();
    /**
     * Answers gathered from links, at most one per prompt object through AnswerEntry.equals;
     * entries accumulate across setLink calls and nothing here clears them.
     */
    ArrayList<AnswerEntry> answers = new ArrayList(1);
    /**
     * Filled with every prompt by loadFromJson, then replaced by refreshVisible once answers
     * exist.
     */
    ArrayList<DataItem> visiblePrompts = new ArrayList<>(1);
    int localeId;
    Project source;
    /**
     * Number of entries under "prompts", counted before createPrompt may reject some, so it can
     * exceed prompts.size().
     */
    int promptCount;
    boolean showAll = true;

    /**
     * Equality and hash depend only on the prompt object, so the first entry recorded for a prompt
     * wins and later ones with another mode or other ids are dropped.
     */
    class AnswerEntry {
        public String promptId;
        public String originalId;
        public Prompt.AnswerMode answerMode;
        public DataItem prompt;

        @Override
        public boolean equals(Object obj) {
            return(null != obj && obj instanceof AnswerEntry && ((AnswerEntry)obj).prompt == prompt);
        }

        @Override
        public int hashCode() {
            return Objects.hash(prompt);
        }
    }

    /**
     * A non-empty promptId is matched only against getDossierId, and originalId is then ignored.
     * Only when promptId is null or empty is originalId compared with getOrgId, and only on
     * ElementSourceImpl items. The first match in prompt order is returned.
     */
    private DataItem findPrompt(String promptId, String originalId) {
        for(int i=0;i<prompts.size();i++) {
            DataItem item = prompts.get(i);
            if(null != promptId && !promptId.isEmpty()) {
                if(promptId.equals(item.getDossierId())) {
                    return item;
                }
            } else if(null != originalId && item instanceof ElementSourceImpl && originalId.equals(((ElementSourceImpl)item).getOrgId())) {
                return item;
            }
        }

        return null;
    }

    /**
     * Returns the text that starts one character after name and runs to the next '&' or the end.
     * For "a?valuePromptAnswers=x^y&b=1" and the name "valuePromptAnswers", pos is 2, the
     * substring from 21 is "x^y&b=1", and the cut at '&' gives "x^y". Name is matched as a plain
     * substring at its first occurrence, which must not be at index 0, and null is returned unless
     * at least one character follows the separator.
     */
    private String extractParamValue(String inputData, String name) {
        String result = null;
        if(null != inputData && !inputData.isEmpty() && null != name && !name.isEmpty()) {
            int pos = inputData.indexOf(name);
            if(pos > 0 && inputData.length() > pos + name.length() + 1) {
                result = inputData.substring(pos+name.length()+1);
                pos = result.indexOf('&');
                if(pos >= 0) {
                    result = result.substring(0, pos);
                }
            }
        }

        return result;
    }

    /**
     * Records each "pa" element whose "did" attribute names a loaded prompt as statically
     * answered. Parse errors go to AppLog.ignore, so entries recorded before the error are kept.
     */
    private void parseAnswerIds(String inputData) {
        if(null != inputData && !inputData.isEmpty()) {
            try {
                InputStream input = new ByteArrayInputStream(inputData.getBytes());
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(input, null);
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if(eventType == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        if(name.equals("pa")) {
                            String promptId = parser.getAttributeValue(null, "did");
                            DataItem item = findPrompt(promptId, null);
                            if(null != item) {
                                AnswerEntry entry = new AnswerEntry();
                                entry.promptId = promptId;
                                entry.answerMode = Prompt.AnswerMode.EnumAnswerModeStatic;
                                entry.prompt = item;
                                if(!answers.contains(entry)) {
                                    answers.add(entry);
                                }
                            }
                        }
                    }

                    eventType = parser.next();
                }
            } catch (XmlPullParserException e) {
                AppLog.ignore(e);
            }
            catch (IOException e) {
                AppLog.ignore(e);
            }
        }
    }

    /**
     * Splits on ',' and takes the text before the first ';' of each piece as an original id, so
     * "p1;v1,p2;v2" looks up "p1" and "p2". Pieces without a ';', or starting with one, are
     * skipped.
     */
    private void parseElementAnswers(String inputData) {
        if(null != inputData && !inputData.isEmpty()) {
            String[] lines = inputData.split(",");
            if(lines!=null) {
                for(int i=0;i<lines.length;i++) {
                    String line = lines[i];
                    int pos = line.indexOf(';');
                    if(pos > 0) {
                        String id = line.substring(0, pos);
                        DataItem item = findPrompt(null, id);
                        if(null != item) {
                            AnswerEntry entry = new AnswerEntry();
                            entry.answerMode = Prompt.AnswerMode.EnumAnswerModeStatic;
                            entry.prompt = item;
                            entry.originalId = id;
                            if(!answers.contains(entry)) {
                                answers.add(entry);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each "prm" element supplies "id", "orid" and the "am" mode, and the lookup follows
     * findPrompt's rule that a non-empty id overrides orid. Prompts that isSuppressed flags are
     * not recorded, so refreshVisible keeps them visible.
     */
    private void parsePromptAnswers(String inputData) {
        if(null != inputData && !inputData.isEmpty()) {
            try {
                InputStream input = new ByteArrayInputStream(inputData.getBytes());
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(input, null);
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if(eventType == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        if(name.equals("prm")) {
                            String promptId = parser.getAttributeValue(null, "id");
                            String originalId = parser.getAttributeValue(null, "orid");
                            Prompt.AnswerMode answerMode = Prompt.parseAnswerMode(parser.getAttributeValue(null, "am"));

                            DataItem item = findPrompt(promptId, originalId);
                            if(null != item && !isSuppressed(item)) {
                                AnswerEntry entry = new AnswerEntry();
                                entry.promptId = promptId;
                                entry.originalId = originalId;
                                entry.answerMode = answerMode;
                                entry.prompt = item;
                                if(!answers.contains(entry)) {
                                    answers.add(entry);
                                }
                            }
                        }
                    }

                    eventType = parser.next();
                }
            } catch (XmlPullParserException e) {
                AppLog.ignore(e);
            }
            catch (IOException e) {
                AppLog.ignore(e);
            }
        }
    }

    /**
     * Both parameters come from the same link URL and are applied in order, value answers first
     * and element answers second; either one may be absent.
     */
    private void parseAnswerParams(ReportLink link) {
        String inputData = null == link ? null : link.getLinkURL();
        if(null != inputData && !inputData.isEmpty()) {
            String sub = extractParamValue(inputData, "valuePromptAnswers");
            if(null != sub && !sub.isEmpty()) {
                applyValueAnswers(sub);
            }

            sub = extractParamValue(inputData, "elementsPromptAnswers");
            if(null != sub && !sub.isEmpty()) {
                parseElementAnswers(sub);
            }
        }
    }

    /**
     * True only on tablet layouts, and only for a text prompt that already holds a non-empty text
     * result.
     */
    private boolean isSuppressed(DataItem item) {
        return Commander.isTabletLayout() && item instanceof TextPrompt && !TextUtils.isEmpty(((TextPrompt)item).getTextResult());
    }

    /**
     * Returns 0 when the list chosen by showAll is null.
     */
    @Override
    public int getSize() {
        if (showAll) {
            if (prompts != null) {
                return prompts.size();
            }
        } else {
            if (visiblePrompts != null) {
                return visiblePrompts.size();
            }
        }
        return 0;
    }

    public void setShowAll(boolean isShowAll) {
        showAll = isShowAll;
    }

    @Override
    public DataElement getItem(int index) {
        // showAll chooses which list backs both the count and the indexing, so callers must not
        // switch it between getSize and getItem.
        List<DataItem> list = showAll ? prompts : visiblePrompts;

        if (list!=null && index>=0 && index<list.size())
            return (DataElement) list.get(index);
        else
            return null;
    }

    /**
     * Returns the backing list itself, so changes a caller makes to it change this set.
     */
    @Override
    public List<DataItem> getItems() {
        return prompts;
    }

    /**
     * Wraps each prompt's XML in an rsl element carrying the "lcl" value read at load. With no
     * prompts it returns an empty string, not an empty rsl element.
     */
    @Override
    public String getAnswerXML() {
        int count = getCount();
        if (count > 0) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("<rsl lcl=\"").append(localeId).append("\">");
            for(DataItem item : prompts)
                buffer.append(item.getXmlContent());
            buffer.append("</rsl>");
            return buffer.toString();
        }
        else
            return "";
    }

    @Override
    public int getCount() {
        return prompts.size();
    }

    /**
     * Null input leaves everything unchanged. Each entry goes through BasePrompt.createPrompt and
     * null results are dropped; each kept prompt gets this set as parent and the locale id as its
     * display mode.
     */
    void loadFromJson(JSONObject obj) {
        if (obj==null)
            return;

        localeId = obj.optInt("lcl");

        if (obj.has("prompts")) {
            JSONArray list = obj.optJSONArray("prompts");
            promptCount = list.length();
            for (int i=0; i<list.length(); i++) {
                JSONObject data = list.optJSONObject(i);
                BasePrompt prompt = BasePrompt.createPrompt(data);

                if (prompt != null) {
                    prompt.parent = this;
                    prompt.setDisplayMode(localeId);
                    prompts.add(prompt);
                }
            }

            // Every prompt starts visible; setLink later narrows the visible list.
            visiblePrompts.addAll(prompts);
        }
    }

    @Override
    public void bind(Project source) {
        this.source = source;
    }

    /**
     * Returns the first TextPrompt whose dossier id equals key, or the first TextPrompt of any id
     * when key is null or empty; other prompt types are never returned.
     */
    @Override
    public DataItem findPrompt(String key) {
        if (prompts != null) {
            for (DataItem item : prompts) {
                if (item instanceof TextPrompt && (TextUtils.isEmpty(key) || key.equals(item.getDossierId()))) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns whether every prompt was already answered. The callback fires from any prompt's
     * completion only once all prompts report isValid, so it may fire more than once.
     */
    @Override
    public boolean prepareAnswers(final PromptAnswerCallback callback) {
        boolean allChecked = true;
        for (final DataItem item : prompts) {
            // A false from canSubmit marks the set as incomplete, but the loop goes on, so every
            // prompt receives its callback.
            if(!item.canSubmit(new DataItem.Callback() {

                @Override
                public void complete() {
                    // Rechecks every prompt, not just the one that completed.
                    boolean result = true;
                    for (DataItem item : prompts) {
                        if (!item.isValid()) {
                            result = false;
                            break;
                        }
                    }

                    if (result) {
                        callback.onAnswered();
                    }
                }
            })){
                allChecked = false;
            }
        }
        return allChecked;
    }

    @Override
    public int getPromptCount() {
        return promptCount;
    }

    /**
     * An empty or null set counts as answered; otherwise the result is false as soon as a required
     * prompt lacks an answer, and optional prompts are not checked.
     */
    @Override
    public boolean hasAnswers() {
        if (prompts==null || prompts.size()==0)
            return true;
        for (DataItem item : prompts) {
            if (item.isRequired() && !item.hasAnswer())
                return false;
        }
        return true;
    }

    @Override
    public void reset() {
        if (prompts != null) {
            for (int i = 0; i < prompts.size(); i++) {
                DataItem item = prompts.get(i);
                item.reset();
            }
        }
    }

    /**
     * Uses the answers XML if present, else the URL parameters, else the prompt request id.
     * refreshVisible runs even when nothing matched.
     */
    @Override
    public void setLink(ReportLink link) {
        if(link == null) {
            return;
        }

        String xml = link.getLinkAnswers();
        if(null != xml && !xml.isEmpty()) {
            parsePromptAnswers(xml);
        } else {
            xml = link.getLinkURL();
            if(null != xml && !xml.isEmpty()) {
                parseAnswerParams(link);
            } else if(null != link.getPromptRequestId()) {
                parseAnswerIds(link.getPromptRequestId());
            }
        }

        refreshVisible();
    }

    /**
     * Rebuilds the visible list from all prompts, minus each recorded prompt whose mode is not
     * do-not-answer and which now has an answer. For example, prompts A, B, C with a static entry
     * for B, where B has an answer, give the visible list A, C. With no recorded answers the list
     * is left unchanged.
     */
    private void refreshVisible() {
        if(answers != null && answers.size() > 0) {
            visiblePrompts = new ArrayList<>(prompts);
            for(int i=0;i<answers.size();i++) {
                AnswerEntry entry = answers.get(i);
                if(entry.answerMode != Prompt.AnswerMode.EnumAnswerModeDoNotAnswer && entry.prompt.hasAnswer()) {
                    visiblePrompts.remove(entry.prompt);
                }
            }
        }
    }

    // Marks one attribute prompt as statically answered per value, in prompt order
    private void applyValueAnswers(String inputData) {
        if(null != inputData && !inputData.isEmpty()) {
            // Only the number of '^'-separated values is used: with "x^y" the first two
            // AttributeDataItem prompts in order are recorded, and the values themselves are never
            // read.
            String[] lines = inputData.split("\\^");
            int len = lines == null ? 0: lines.length;
            if(len > 0) {
                int count = 0;
                for(int i=0;i<prompts.size();i++) {
                    DataItem item = prompts.get(i);
                    if(item instanceof AttributeDataItem) {
                        AnswerEntry entry = new AnswerEntry();
                        entry.answerMode = Prompt.AnswerMode.EnumAnswerModeStatic;
                        entry.prompt = item;
                        if(!answers.contains(entry)) {
                            answers.add(entry);
                        }

                        count++;
                    }

                    // Checked after every prompt, so the loop stops right after the len-th
                    // attribute prompt.
                    if(count == len) {
                        break;
                    }
                }
            }
        }
    }
}
