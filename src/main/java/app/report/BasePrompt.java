/*
 * Holds the fields shared by the prompts read from JSON and answers the DataItem and DataElement
 * queries from them. createPrompt picks the subclass from the "ptp" key and calls readFromJson,
 * which fills these fields. Subclasses override createStyle, buildXml and getInvalidAnswerMessage,
 * whose base versions throw, and may extend readFromJson. getType caches the style from
 * createStyle on its first call, getXmlContent rebuilds xmlContent through buildXml on each call,
 * and getProperty looks values up in the JSON text kept in promptSpec.
 */
package app.report;

import android.content.Context;

import app.config2.Project;
import elements.DataElement;
import app.logging.AppLog;
import app.prompt.DataItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for prompts read from JSON.
 */

abstract class BasePrompt implements DataItem, DataElement {
    /**
     * Copied from the "loc" object; with a null object the fields keep their defaults, null and 0.
     */
    class LocationInfo {
        String dossierId;
        int objectType;
        int pinValue;

        LocationInfo(JSONObject json) {
            if (json == null) return;
            dossierId = json.optString("did");
            objectType = json.optInt("t");
            pinValue = json.optInt("pin");
        }
    }

    PromptSet parent;
    int promptType;
    int dataPromptType;
    String title;
    String memberName;
    int pinNumber;
    String promptSpec;
    boolean hasAnswer;
    String dataSources;
    LocationInfo location;
    boolean required;
    boolean validated = false;
    String xmlContent;//xml built for the answer
    int displayMode;
    int position;
    private ElementType2 displayStyle = null;

    /**
     * Returns a TextPrompt for ptp 1, a SuggestPrompt for ptp 2, and null for any other value,
     * including a missing key, which optInt reads as 0.
     */
    static BasePrompt createPrompt(JSONObject json) {
        if (json == null) {
            return null;
        }
        BasePrompt result = null;
        int ptp = json.optInt("ptp");
        if (ptp == 1) {
            result = new TextPrompt();
            result.readFromJson(json);
        } else if (ptp == 2) {
            result = new SuggestPrompt();
            result.readFromJson(json);
        }
        return result;
    }

    @Override
    public String getDossierId() {
        if (location != null) {
            return location.dossierId;
        }
        return null;
    }

    @Override
    public String getErrorMessage(Context context) {
        return getInvalidAnswerMessage(context);
    }

    @Override
    public ElementType2 getType() {
        // The style is computed once, so a later change to the prompt's properties does not alter
        // the cached value.
        if (displayStyle == null) {
            displayStyle = createStyle();
        }
        return displayStyle;
    }

    protected ElementType2 createStyle() {
        // Throwing null raises a NullPointerException, so a subclass whose style is asked for must
        // override this.
        throw null;     //Implemented by subclasses
    }


    @Override
    public String getTitleValue() {
        return title;
    }

    /*
     * Read base class members
     */
    void readFromJson(JSONObject json) {
        // Missing keys give "" for strings, 0 for ints and false for booleans; location stays null
        // when "loc" is absent and keeps default fields when "loc" is not an object.
        if (json == null) return;
        promptType = json.optInt("ptp");
        dataPromptType = json.optInt("dptp");
        title = json.optString("ttl");
        memberName = json.optString("mn");
        pinNumber = json.optInt("pin");
        promptSpec = json.optString("prs");
        hasAnswer = json.optBoolean("hasAns");
        dataSources = json.optString("dsrcs");
        if (json.has("loc")) {
            location = new LocationInfo(json.optJSONObject("loc"));
        }
        required = json.optBoolean("reqd", false);
    }


    @Override
    public String getDataSources() {
        return dataSources;
    }

    @Override
    public int getPromptType() {
        return promptType;
    }

    /*
     *  Implemented by subclasses
     */
    public String getInvalidAnswerMessage(Context context) {
        throw null;     //Implemented by subclasses
    }

    @Override
    public Project getRecord() {
        return (parent != null) ? parent.source : null;
    }

    @Override
    public boolean isValid() {
        return true;
    }


    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public boolean canSubmit(Callback callback) {
        return true;
    }

    @Override
    public boolean isValidated() {
        return validated;
    }

    @Override
    public String getTitle() {
        return getTitleValue();
    }

    @Override
    public String getXmlContent() {
        // xmlContent is rebuilt on each call, so it reflects the answers at call time.
        buildXml();
        return xmlContent;
    }

    void buildXml() {
        throw null;     //Implemented by subclasses
    }

    /**
     * Looks up a prompt property value by its name.
     */
    @Override
    public String getProperty(String name) {
        // promptSpec is parsed again on every call as an array of {"n": name, "v": value} objects
        // and the first match wins; unparsable text, including the "" left by a missing "prs" key,
        // is logged and gives null.
        if (name == null) return null;
        JSONArray array;
        try {
            array = new JSONArray(promptSpec);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (name.equals(item.optString("n"))) {
                    return item.optString("v");
                }
            }
        } catch (JSONException e) {
            AppLog.ignore(e);
        }
        return null;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void setDisplayMode(int originalType) {
        this.displayMode = originalType;
    }

    @Override
    public int getLocale() {
        return displayMode;
    }

}
