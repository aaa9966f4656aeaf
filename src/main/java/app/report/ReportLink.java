/*
 * Describes one link to a target report or document, built from a link URL (parseLink), a JSON
 * definition (loadFromJson), or both. The URL's query is split into ordinary and special
 * parameters, while the JSON fills a template target map and a list of Prompt answers; getParam
 * reads the template target first and the URL parameters second. buildLinkAnswers serializes the
 * prompts into an "hl" element, and fillRequestMap copies answers, sort order and parameters into
 * a request map. Several inputs set the flag saying the server must apply the prompts, and
 * canOpenLocally combines that flag with cache checks made on the application's server state.
 */
package app.report;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.ServerRequests;

import app.core.NodeProperties;
import app.logging.AppLog;
import app.json.JsonWriteException;
import app.json.JsonWriter;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportLink implements Serializable {
	/**
	 * Query parameter names whose presence alone means the URL carries prompt answers; used by
	 * hasPromptAnswers.
	 */
	private static String[] answerParamNames = new String[] {"promptsAnswerXML", "elementsPromptAnswers", "valuePromptAnswers", "objectsPromptAnswers"};

	public String outputUrl = null;
	public String outputLabel = null;
	// Where the link was tapped; the drilled-to report opens from there.
	public float anchorX;
	public float anchorY;

    private int type;
    private String name;
    private String sortOrder;

    /**
     * The "daMode" value. buildLinkAnswers writes it as "aopam", and mode 2 with an empty answer
     * list means no link answers are built.
     */
    private int answerMode;
    private ArrayList<Prompt> answers;

    /**
     * Serialized answers, taken from the URL's linkAnswers parameter or produced by
     * buildLinkAnswers; null when there are none.
     */
    private String linkAnswers = null;
    /**
     * Filled by loadFromJson from "target"; getParam checks it before linkParamSet.
     */
    private Map<String, String> templateTargetSet;
    private Map<String, String> linkParamSet;
    /**
     * objectID, documentID and linkAnswers from the query; these reach a request only when the
     * destination id is overridden.
     */
    private Map<String, String> specialLinkParamSet;
    private String linkURL;
    private String promptRequestId = null;
    private boolean promptRequireServerApplication = false;
    private String srcMessageId;

    /***
     * Builds the link answers of the given link from its prompt answers.
     */
    public static void buildLinkAnswers(ReportLink link, Map<String, String> customPromptAnswers, String srcMessageId) throws JsonWriteException {
        if (link == null) {
            return;
        }
        // Null answers, or an empty list in mode 2, clear the link answers. An empty list in any
        // other mode still writes an hl element with an empty prms.
        if (link.answers == null || (link.answers.size() == 0 && link.answerMode == 2)) {
            link.linkAnswers = null;
            return;
        }
        JsonWriter json = new JsonWriter();
        // The hl element carries the source message id, a constant "srct" of "2" and the answer
        // mode, then one prms child holding each prompt's own output.
        json.startElement("hl");
        json.addAttribute("mid", srcMessageId);
        json.addAttribute("srct", "2");
        json.addIntAttribute("aopam", link.answerMode);

        if (link.answers != null) {
            json.startElement("prms");
            for (int i = 0; i < link.answers.size(); i++) {
                Prompt prompt = link.answers.get(i);
                prompt.writeXml(json, customPromptAnswers);
            }
            json.endElement();
        }
        json.endElement();

        link.linkAnswers = json.getOutput().toString();
    }

    private void parseQuery(String optString) {
        // Everything after the first "?" is taken as the query; without a "?" indexOf gives -1 and
        // the whole string is used.
        String query = optString.substring(optString.indexOf("?") + 1);
        String[] querylist = query.split("&");

        this.linkParamSet = new HashMap<>();
        this.specialLinkParamSet = new HashMap<>();
        for(int i = 0; i < querylist.length; i++) {
            // Example: "objectID=A1&evt=4001" puts objectID into the special map and evt into the
            // ordinary one; a name with no "=" maps to an empty string.
            String[] temp = querylist[i].split("=");
            if(temp.length > 0)
                if (temp[0].equals("objectID") || temp[0].equals("documentID") || temp[0].equals("linkAnswers"))
                    this.specialLinkParamSet.put(temp[0], (temp.length > 1) ? URLDecoder.decode(temp[1]) : "");
                else
                    this.linkParamSet.put(temp[0], (temp.length > 1) ? URLDecoder.decode(temp[1]) : "");
        }
        // "did" is read from the raw URL, not the maps, so linkURL must already be set; parseLink
        // assigns it before calling here.
        this.linkParamSet.put("did", resolveObjectId());
    }

    /**
     * Returns the first non-empty value among objectID, documentID and reportID, undecoded as it
     * appears in the URL, or an empty string.
     */
    private String resolveObjectId() {
        // resolves objectID or documentID or reportID
        String trgId = extractParam("objectID=");
        trgId = trgId.equals("") ? extractParam("documentID=") : trgId;
        trgId = trgId.equals("") ? extractParam("reportID=") : trgId;
        return trgId;
    }

    public static boolean isDocumentSupported(ReportLink link, MstrApplication app) {
        if (link == null || app == null) {
            return false;
        } else {
            String projectId = app.getServerState().getProjectId();
            String objectId = link.getObjectId();

    		// Mobile-view links are checked against the cache with mode 768 and others with 14081;
    		// a cached document or a cached subscription is enough.
    		int reportViewMode = link.isMobileView() ? 768 : 14081;
            return (ServerRequests.isDocumentCached(projectId, objectId, reportViewMode, true)
                    || ServerRequests.isSubscriptionCached(projectId, objectId, reportViewMode, true));
        }
    }

    public void setSrcMessageId(String srcMessageId) {
        this.srcMessageId = srcMessageId;
    }

    /**
     * Template target values win over URL parameters; a key found in neither gives an empty
     * string.
     */
    private String getParam(String param){
        if (templateTargetSet != null && templateTargetSet.containsKey(param)) {
        	return templateTargetSet.get(param);
        }
        if (linkParamSet != null && linkParamSet.containsKey(param)) {
            return linkParamSet.get(param);
        }
        return "";
    }

    /**
     * @return the target object id from the template target or the link
     *         parameters. Returns an empty string if not found.
     */
    public String getObjectId() {
        String objectID = getParam("did");
        return objectID;
    }

    /**
     * @return a string representation of the subtype. May be "" if none set.
     */
    public String getSubtype() {
        return getParam("subtype");
    }

    // No JSON key tells yet that a link targets the cells of the same name, so none does.
    public boolean isSameNameTarget() {
        return false;
    }

    // The target's name ("n" of "target").
    public String getTargetKey() {
        return getParam("n");
    }

    public void setRequestFromContext(NodeProperties context) {
        if (context != null && context.getCellStyle() != null) {
            // Stores the cell style's answer XML as the prompt request id; a null context or style
            // keeps the previous value.
            this.promptRequestId = context.getCellStyle().getAnswerXML();
        }
    }

    public void putRequestParams(HashMap<String, Object> requestMap) {
       // Same as fillRequestMap without copying the special parameters.
       this.fillRequestMap(requestMap, false);
    }

    public String getPromptRequestId() {
        return promptRequestId;
    }

    public void fillRequestMap(HashMap<String, Object> requestMap, boolean overrideDestinationId) {
        // The server-application flag is always put, so it is present even when nothing else is.
        requestMap.put("promptsRequireServerApplication", this.promptRequireServerApplication);
        String customAnswers = this.linkAnswers;
        if (customAnswers != null) {
            requestMap.put("linkAnswers", customAnswers);
            // Answers containing "<prms>" also carry the source message id under "srcMsgId".
            if (this.linkAnswers.contains("<prms>")) {
                requestMap.put("srcMsgId", this.getSrcMessageId());
            }
        }
        // putAll runs after the linkAnswers entry, so with an override the URL's decoded
        // linkAnswers parameter replaces the value put above.
        if (overrideDestinationId) {
            Map<String, String> paramsMap = specialLinkParamSet;
            if (paramsMap != null) {
                requestMap.putAll(specialLinkParamSet);
            }
        }
        // An empty sort order, which is optString's default, is not sent.
        if (sortOrder != null && !this.sortOrder.isEmpty()) {
            requestMap.put("so", this.sortOrder);
        }
        Map<String, String> paramsMap = this.linkParamSet;
        if (paramsMap == null)
            return;
        // Ordinary parameters, including the derived "did", go in last and replace any entry of
        // the same name already in the map.
        Iterator<String> iter = paramsMap.keySet().iterator();
        for (; iter.hasNext();) {
            String key = iter.next();
            requestMap.put(key, linkParamSet.get(key));
        }

    }

    /**
     * True when the URL named any of answerParamNames, or when link answers exist, whether parsed
     * from the URL or built from prompts.
     */
    public boolean hasPromptAnswers() {
        // checks for prompt answers
        if (this.linkParamSet != null) {
            for (int i = 0; i < answerParamNames.length; i++) {
                if (this.linkParamSet.containsKey(answerParamNames[i])) {
                    return true;
                }
            }
        }

        if (this.linkAnswers != null) {
            return true;
        } else {
            return false;
        }
    }

    public String getFirstAnswerLink() {
        // Returns the filter id of the first prompt of type 1, or null when no prompt has that
        // type.
        if (this.answers != null && this.answers.size() > 0) {
            Iterator<Prompt> iter = this.answers.iterator();
            for (; iter.hasNext(); ) {
                Prompt prompt = iter.next();
                if (prompt.type == 1)
                    return prompt.filterId;
            }
        }
        return null;
    }

    /**
     * @return the event id from the template target or the link parameters.
     *         Returns the empty string if not found.
     */
    public String getEventId() {
        return getParam("evt");
    }

    /**
     * Null and empty maps both become JSON null, and JSONObject.put with a null value leaves that
     * key out.
     */
    public String toJsonString() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("templateTargetSet", toJsonObject(this.templateTargetSet));
            obj.put("linkParamSet", toJsonObject(this.linkParamSet));
            obj.put("specialLinkParamSet", toJsonObject(this.specialLinkParamSet));
            obj.put("linkURL", this.linkURL);
            obj.put("linkAnswers", this.linkAnswers);
            obj.put("promptRequestServerApplication", this.promptRequireServerApplication);
            return obj.toString();
        } catch (JSONException e) {
            AppLog.ignore(e);
            return null;
        }
    }

    private JSONObject toJsonObject(Map<String, String> map) {
    	Set<Map.Entry<String, String>> entries = (map == null) ? null : map.entrySet();
        if (entries != null && entries.size() > 0) {
            try {
                JSONObject result = new JSONObject();
                Iterator<Map.Entry<String, String>> mapItems = entries.iterator();
                for (; mapItems.hasNext(); ) {
                    Map.Entry<String, String> entry = mapItems.next();
                    result.put(entry.getKey(), entry.getValue());
                }
                return result;
            } catch (JSONException e) {
            	AppLog.ignore(e);
            }
        }
        return null;
    }

    /**
     * The param text includes its "=" and is searched anywhere in the raw URL; the value runs to
     * the next "&" or the end and is not decoded. Example: "a?x=1&objectID=AB&y=2" with
     * "objectID=" gives "AB"; a missing param or URL gives "".
     */
    private String extractParam(String param){
        if(param == null || this.linkURL == null) {
            return "";
        } else {
            int start = this.linkURL.indexOf(param);
            if(start == -1) {
                return "";
            } else {
                int finish = this.linkURL.indexOf("&", start);
                return finish == -1 ? this.linkURL.substring(start + param.length()) : this.linkURL.substring(start + param.length(), finish);
            }
        }
    }

    public String getLinkAnswers() {
        return linkAnswers;
    }

    public String getSrcMessageId() {
        return srcMessageId;
    }

    public String getName() {
        return name;
    }

    /**
     * Same scan as getFirstAnswerLink, but only reports whether a type-1 prompt exists.
     */
    public boolean hasAnswerType1() {
        if (this.answers != null && this.answers.size() > 0) {
            Iterator<Prompt> iter = this.answers.iterator();
            for (; iter.hasNext(); ) {
                Prompt prompt = iter.next();
                if (prompt.type == 1)
                    return true;
            }
        }
        return false;
    }

    /**
     * Order matters: keep the raw URL, split its query, derive the server-application flag from
     * the parameters, then parse linkAnswers. If splitting throws, the method returns with linkURL
     * set but no flags or answers.
     */
    public void parseLink(String limkData) {
        if (limkData == null) {
            return;
        }
        this.linkURL = limkData;

        try {

            this.parseQuery(limkData);
        } catch (Exception e) {
            return;
        }

        if (this.linkParamSet != null) {
            String v = this.linkParamSet.get("valuePromptAnswers");
            String o = this.linkParamSet.get("objectsPromptAnswers");
            String elem = this.linkParamSet.get("elementsPromptAnswers");
            // Any of the three answer parameters marks the link as needing server application;
            // this assignment replaces any value set by an earlier loadFromJson.
            this.promptRequireServerApplication = v != null || o != null
                    || elem != null;
            String pm = this.linkParamSet.get("promptAnswerMode");
            // A positive promptAnswerMode also sets the flag; a missing or non-numeric value
            // throws NumberFormatException, which is ignored.
            try {
                this.promptRequireServerApplication |= Integer.valueOf(pm)
                        .intValue() > 0;
            } catch (NumberFormatException nfe) {
            }
        }
        // Read again from the raw URL, then decoded; each "&" is replaced by "&amp;" only after
        // decoding, so decoded ampersands reach the XML parser as entities. Answers that require a
        // prompt set the flag.
        String prompAnswers = this.extractParam("linkAnswers=");
        if (prompAnswers != null && !prompAnswers.equals("")) {
            this.linkAnswers = URLDecoder.decode(prompAnswers);
            this.linkAnswers = this.linkAnswers.replace("&", "&amp;");
            Prompt.PromptAnswers promptAnsw = Prompt.PromptAnswers.parseXml(this.linkAnswers);

            if (promptAnsw != null && promptAnsw.requiresPrompt()) {
                this.promptRequireServerApplication = true;
            }
        }
    }

    public Map<String, String> getLinkParams() {
        return this.linkParamSet;
    }

    public void loadFromJson(JSONObject obj) {
	    JSONObject target;
	    Prompt.AnswerMode nht;
	    if (obj == null)
		    return;
	    // Each call replaces name, type, sort order and the template target; "target" is read
	    // without a null check, so it must be present.
	    answerMode = obj.optInt("daMode");
	    name = obj.optString("n");
	    type = obj.optInt("t");
	    sortOrder = obj.optString("so");
	    // Keys n, did, subtype and type are always stored, with "" for missing JSON values, so
	    // after this call getParam never falls back to linkParamSet for them.
	    templateTargetSet = new HashMap<>();
	    target = obj.optJSONObject("target");
	    templateTargetSet.put("n", target.optString("n"));
	    templateTargetSet.put("did", target.optString("did"));
	    templateTargetSet.put("subtype", target.optString("st"));
	    templateTargetSet.put("type", target.optString("t"));
	    // answers
	    JSONArray ans = obj.optJSONArray("ans");
	    // Without "ans" the answers become null, which makes buildLinkAnswers clear the link
	    // answers.
	    if (ans == null)
		    answers = null;
	    else {
			answers = new ArrayList<>();
		    int len = ans.length();
		    JSONObject json;
		    Prompt prompt;
		    for (int i = 0; i < len; i++) {
			    json = ans.optJSONObject(i);
			    prompt = new Prompt();
			    prompt.parseJson(json);
			    nht = prompt.answerMode;
			    // Prompts in same-prompt, close or do-not-answer mode need server application;
			    // this loop only sets the flag and never clears it.
			    if (nht == Prompt.AnswerMode.EnumAnswerModeSamePrompt
				    || nht == Prompt.AnswerMode.EnumAnswerModeClose
				    || nht == Prompt.AnswerMode.EnumAnswerModeDoNotAnswer)
				    this.promptRequireServerApplication = true;
			    answers.add(prompt);
		    }
	    }
	}

	public boolean isServerApplicationRequired() {
		return promptRequireServerApplication;
	}

    /**
     * Returns true if this link does not require server application and
     * its target passes {@link #isDocumentSupported}.
     *
     * @param app - the running MstrApplication
     */
    public boolean canOpenLocally(MstrApplication app) {
        return (!isServerApplicationRequired()
                && isDocumentSupported(this, app));
    }

    public String getLinkURL() {
        return linkURL;
    }

    public boolean isMobileView() {
        // The event id takes precedence over the subtype: 2048001 is never mobile and 4001 always
        // is; otherwise subtype 768 or 769 is mobile and anything else, including "", is not.
        if(this.getEventId().equals("2048001")) {
            return false;
        }
        else if(this.getEventId().equals("4001")) {
            return true;
        }
        else if(this.getSubtype().equals("768")) {
            return true;
        }
        else if(this.getSubtype().equals("769")) {
            return true;
        }
        else if(this.getSubtype().equals("14081")) {
            return false;
        }
        else {
            return false;
        }
    }

}
