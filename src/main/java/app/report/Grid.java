/*
 * Builds a read-only grid description from one JSON object with short-code keys. fromJson creates
 * an empty Grid and fills it in parseFrom. Parsing turns the nested arrays into element cells,
 * parallel field id and name arrays, per-group links with their dimension ids, an optional sort
 * selector and one action list per data-point row. The getters return these structures directly. A
 * null object yields a Grid whose fields keep their defaults.
 */
package app.report;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.logging.AppLog;

public class Grid implements Serializable {
    private String name;
    private String id;
    private String[] fieldIds;
    private String[] fieldNames;
    private String folderId;
    private int dptType;
    private int otherType;
    private int filterType;
    private CellData[] elements;
    private ArrayList<Integer> dimIds;
    private ArrayList<ArrayList<ReportLink>> linkGroups;
    private ArrayList<ReportLink> links;
    private int attr;
    private int childCount;
    private int colSpan;
    private int rowSpan;
    private int timestamp;
    private ArrayList<ArrayList<ActionItem>> dataPointsArray;
    private ValueSelector sortConfig;

    public FlagSet offset;


    /**
     * Missing scalar keys fall back to "" or 0. colSpan and rowSpan are the exceptions and fall
     * back to 1.
     */
    private void parseFrom(JSONObject json) {
        if (json == null)
            return;
        name = json.optString("n");
        id = json.optString("id");
        JSONArray elmsJsonArray = json.optJSONArray("es");
        if (elmsJsonArray != null) {
            // Each "es" entry becomes a SearchSuggestion at the same position, so getElement
            // indexes follow the JSON order.
            elements = new CellData[elmsJsonArray.length()];
            for (int i = 0; i < elmsJsonArray.length(); i++) {
                JSONObject jsonObject = elmsJsonArray.optJSONObject(i);
                SearchSuggestion vo = new SearchSuggestion();
                vo.parseJson(jsonObject);
                elements[i] = vo;
            }
        }
        JSONArray fsJsonArray = json.optJSONArray("fs");
        if (fsJsonArray != null) {
            // fieldIds and fieldNames are parallel arrays of equal length. An entry that is not an
            // object makes getJSONObject throw; the exception is logged, both slots at that
            // position stay null, and the loop continues.
            fieldIds = new String[fsJsonArray.length()];
            fieldNames = new String[fsJsonArray.length()];
            for (int i = 0; i < fsJsonArray.length(); i++) {
                try {
                    fieldIds[i] = fsJsonArray.getJSONObject(i).optString("id");
                    // A field without "n" takes the grid's own name, which is why "n" is read
                    // before this loop. For name "Sales" and fs [{"id":"f1"}], fieldIds is ["f1"]
                    // and fieldNames is ["Sales"].
                    fieldNames[i] = fsJsonArray.getJSONObject(i).optString("n", name);
                } catch (JSONException e) {
                    AppLog.ignore(e);
                }
            }
        }

        folderId = json.optString("fid");
        filterType = json.optInt("ftp");
        otherType = json.optInt("otp");
        colSpan = json.optInt("cs", 1);
        rowSpan = json.optInt("rs", 1);
        childCount = json.optInt("cni");
        attr = json.optInt("at");
        timestamp = json.optInt("ts");
        links = new ArrayList<ReportLink>();

        JSONArray array = json.optJSONArray("lm");

        // links holds one entry per "lm" group: that group's first link, or null when the group
        // has none. With no groups it holds a single null, so it is never empty. For lm
        // [{"links":[a,b]},{}] it becomes [a, null].
        if (array == null || array.length() == 0) {
            links.add(null);
        } else {
            for (int i = 0; i < array.length(); i++) {
                JSONArray linkArray = array.optJSONObject(i).optJSONArray("links");
                if (linkArray != null && linkArray.length() > 0) {
                    ReportLink link = new ReportLink();
                    link.loadFromJson(linkArray.optJSONObject(0));
                    links.add(link);
                } else {
                    links.add(null);
                }
            }
        }


        // linkGroups and dimIds are parallel, one entry per "lm" group in order, and both stay
        // empty when "lm" is absent. A group without "di" gets dimension id 0, and a group without
        // links gets an empty list.
        linkGroups = new ArrayList<ArrayList<ReportLink>>();
        dimIds = new ArrayList<Integer>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject groupObject = array.optJSONObject(i);
                ArrayList<ReportLink> linkList = new ArrayList<ReportLink>();
                int dimId = 0;
                if (groupObject.has("di")) {
                    dimId = groupObject.optInt("di");
                }
                JSONArray jsonArray = groupObject.optJSONArray("links");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int j = 0; j < jsonArray.length(); j++) {
                        ReportLink link = new ReportLink();
                        link.loadFromJson(jsonArray.optJSONObject(j));
                        linkList.add(link);
                    }
                }
                linkGroups.add(linkList);
                dimIds.add(dimId);
            }
        }

        JSONObject sc = json.optJSONObject("sc");
        // An empty "sc" object is treated like a missing one, so getSortConfig returns null unless
        // "sc" has at least one key.
        if (sc != null && sc.length() != 0) {
            sortConfig = new ValueSelector();
            sortConfig.load(sc);
        } else {
            sortConfig = null;
        }

        dataPointsArray = new ArrayList<ArrayList<ActionItem>>();
        JSONArray dpArray = json.optJSONArray("dpsArray");
        if (dpArray != null) {
            // Each outer entry yields exactly one list, even when it is not an array, so row
            // positions stay aligned with "dpsArray". Null or empty objects inside a row are
            // skipped.
            for (int i = 0; i < dpArray.length(); i++) {
                ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
                JSONArray actionsArray = dpArray.optJSONArray(i);
                if (actionsArray != null) {
                    for (int j = 0; j < actionsArray.length(); j++) {
                        JSONObject dp = actionsArray.optJSONObject(j);
                        if (dp == null || dp.length() == 0)
                            continue;
                        ActionItem newDp = new ActionItem();
                        newDp.fromJson(dp);
                        actionList.add(newDp);
                    }
                }
                dataPointsArray.add(actionList);
            }
        }
        // offset is rebuilt from the "omp" bits on every parse and is the class's only public
        // field.
        offset = new FlagSet(json.optInt("omp"));
        dptType = json.optInt("dpt");
    }

    /**
     * Each call returns a fresh Grid, and this is the only path into the private parseFrom.
     */
    public static Grid fromJson(JSONObject json) {
        Grid ret = new Grid();
        ret.parseFrom(json);
        return ret;
    }

    public String getFolderId() {
        return folderId;
    }

    public String getId() {
        return id;
    }

    public int getElementCount() {
        return elements == null ? 0 : elements.length;
    }

    /**
     * Returns the value read from "at".
     */
    public int getFlags() {
        return attr;
    }

    public ArrayList<ArrayList<ReportLink>> getLinkGroups() {
        return linkGroups;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    /**
     * Returns the value read from "ts".
     */
    public int getType() {
        return timestamp;
    }

    /**
     * Returns the value read from "cni".
     */
    public int getFormatIndex() {
        return childCount;
    }

    public int getColumnSpan() {
        return colSpan;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Integer> getDimIds() {
        return dimIds;
    }

    public int getDptType() {
        return dptType;
    }

    public ValueSelector getSortConfig() {
        return sortConfig;
    }

    /**
     * Returns "" when no "fs" array was parsed or idx is at or past the end. A slot left null by a
     * non-object "fs" entry comes back as null.
     */
    public String getFieldName(int idx) {
        if (fieldNames == null || idx >= fieldNames.length)
            return "";

        return fieldNames[idx];
    }

    public ArrayList<ArrayList<ActionItem>> getDataPointsArray() {
        return dataPointsArray;
    }
    
    /**
     * -1 is the only index mapped to null. Any other value must lie between 0 and
     * getElementCount() - 1, and "es" must have been present.
     */
    public CellData getElement(int eidx) {
    	if (eidx == -1) return null;
    	return elements[eidx];
    }

    public String[] getFieldIds() {
        return fieldIds;
    }
}
