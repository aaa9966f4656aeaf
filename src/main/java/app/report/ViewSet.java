/*
 * Holds a document's view layouts as ReportSection nodes, and its screen metrics, both read from a
 * definition JSON object. parseJson builds both lists. updateFromJson reloads layouts matched by
 * their "k" key, appends unmatched ones and leaves the views untouched. findNode and getNodeByKey
 * search the layouts by page name and by key.
 */
package app.report;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.DocumentPage;
import app.core.ElementNode;
import app.core.NodeProperties;
import app.core.PageNode;

class ViewSet implements DocumentPage {
    private List<PageNode> layouts;
    private List<ScreenMetrics> views;
    private int viewIndex;
    private NodeProperties document;

    @Override
    public int getPageNumber() {
        return viewIndex;
    }

    /**
     * In update mode a known section is reloaded in place through load rather than parseJson, and
     * views are parsed only on a first pass. viewIndex is overwritten on every call and falls back
     * to -1, so an update without "viewIndex" resets it.
     */
    void parseViews(JSONObject obj, boolean isUpdate) {
        JSONArray array = obj.optJSONArray("layouts");

        if (this.layouts == null) {
            this.layouts = new ArrayList<>();
        }

        if (array != null && array.length() > 0) {
            for (int i=0; i<array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                // Matching goes through getNodeByKey, which compares each layout's element text
                // with "k".
                ReportSection section = (ReportSection)getNodeByKey(json.optString("k"));

                if (!isUpdate || section == null) {
                    section = new ReportSection();
                    section.setDocument(document);
                    section.parseJson(json);
                    layouts.add(section);
                }
                else
                    section.load(json);
            }
        }

        array = obj.optJSONArray("views");

        if (this.views == null) {
            this.views = new ArrayList<>();
        }

        if (!isUpdate && array != null && array.length() > 0) {
            for (int i=0; i<array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                ScreenMetrics view = new ScreenMetrics();
                view.parseJson(json);
                views.add(view);
            }
        }
        this.viewIndex = obj.optInt("viewIndex", -1);
    }

    void setDocument(NodeProperties doc) {
        this.document = doc;
    }

    @Override
    public List<PageNode> getPages() {
        return this.layouts;
    }

    @Override
    public boolean isMultiLayout() {
        // True with a single layout as well, not only with several.
        return this.layouts != null && this.layouts.size() > 0;
    }

    @Override
    public NodeProperties getPageDefinition() {
        return this.document;
    }

    @Override
    public List<ScreenMetrics> getPageFields() {
        return this.views;
    }

    void parseJson(JSONObject obj) {
        parseViews(obj, false);
    }

    public void updateFromJson(JSONObject obj) {
        if (obj == null)
            return;

        parseViews(obj, true);
    }

    /**
     * With a layout id, only that layout is searched, and null is returned when no layout has that
     * key. Without one, the first page with that name across the layouts in list order is
     * returned.
     */
    @Override
    public ElementNode findNode(String name, String layouteId) {
        ElementNode page = null;
        if (layouteId != null && layouteId.length() > 0) {
            PageNode section = getNodeByKey(layouteId);
            if (section != null)
                return section.getPageByName(name);
        } else {
            if (this.layouts == null || this.layouts.size()==0)
                return page;

            for (PageNode doc : this.layouts) {
                page = doc.getPageByName(name);
                if (page != null)
                    break;
            }
        }

        return page;
    }

    /**
     * Returns the first layout in list order whose element text equals key, or null when there are
     * no layouts or no match.
     */
    @Override
    public PageNode getNodeByKey(String key) {
        if (this.layouts == null || this.layouts.size() == 0)
            return null;

        for (PageNode doc : this.layouts) {
            if (doc.getElementText().equals(key))
                return doc;
        }
        return null;
    }
}
