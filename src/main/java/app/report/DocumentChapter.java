/*
 * Holds one chapter of a report document as the root of a node tree. parseJson builds or updates
 * SectionContainerNode children from JSON, keeps group-by selections in a GroupByRoot that also
 * serves as the view, and merges cross-tab styles keyed by title. Cells register through addUnit
 * under a composite key and are found again with getUnitByName. The layout node is looked up
 * lazily from the owning DocumentPage by this chapter's key. Context and document are handed to
 * each section when it is created, so they need to be set before parsing; refresh drops sections,
 * cells and group-by state and resets the loaded flags so the next parse starts over.
 */
package app.report;

import android.text.TextUtils;

import app.core.ChartNode;
import app.core.DocumentPage;
import app.core.ElementNode;
import app.core.InfoWindowNode;
import app.core.NodeContainer;
import app.core.NodeProperties;
import app.core.PageNode;
import app.core.ReportDocumentView;
import app.core.ReportNode;
import app.core.SectionNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class DocumentChapter implements SectionNode, NodeContainer {
    /**
     * Child sections in parse order; null until the first parse and again after refresh.
     */
    private List<ChartNode> sections;
    private String key;
    /**
     * Cells added by addUnit, keyed by chapter key + cell key + "_" + index; the map is created on
     * the first add.
     */
    private HashMap<String, InfoWindowNode> cellsByKey;
    /**
     * The most recently added cell whose placement code is 4.
     */
    private InfoWindowNode specialCell;
    /**
     * Only ORed with the JSON flag by parseJson, so it goes back to false only through refresh or
     * markForReload.
     */
    private boolean loaded;
    private String headerMode;
    private NodeProperties context;
    private DocumentPage document;
    /**
     * Cache for getStyle; once found it is not looked up again, even after refresh.
     */
    private ElementNode resolvedNode;
    /**
     * Names collected by clearUnits and checked by hasUnit; entries are only appended here.
     */
    private ArrayList<String> matchedNames = new ArrayList<>();
    /**
     * Cross-tab styles by title, filled by loadJson and parseJson; a later style with the same
     * title replaces the earlier one.
     */
    private Map<String, CssStyle> xtabStyles;
    private GroupByRoot groupByState;

    @Override
    public boolean addChildNames(String key, ArrayList<String> sink) {
        return ContainerNode.collectPathToKey(this, key, sink);
    }

    @Override
    public void loadJson(JSONObject obj) {
        // Null or empty input leaves the map untouched; titles not named in the input keep their
        // styles, and values that yield no style are skipped.
        if (obj != null && obj.length() > 0) {
            if (this.xtabStyles == null)
                this.xtabStyles = new HashMap<>();
            Iterator<String> keys = obj.keys();
            CssStyle style;
            String key;
            for (; keys.hasNext(); ) {
                key = keys.next();
                style = CssStyle.create(obj.optJSONObject(key));
                if (style != null)
                    this.xtabStyles.put(key, style);
            }
        }
    }

    @Override
    public void refresh() {
        // The list is cleared before being dropped, so anyone still holding it through
        // getChildUnits sees it empty too.
        if (this.sections != null) {
            this.sections.clear();
            this.sections = null;
        }
        if (this.cellsByKey != null) {
            this.cellsByKey.clear();
            this.cellsByKey = null;
        }
        this.groupByState = null;
        this.loaded = false;
        // The layout node keeps its own loaded flag, set through setWrapped, so it is reset as
        // well; instanceof already rules out null.
        if (getStyle()!=null && getStyle() instanceof PageNode)
            ((PageNode) getStyle()).setWrapped(false);
    }

    @Override
    public List<ChartNode> getChildUnits() {
        return this.sections;
    }

    @Override
    public ReportDocumentView getView() {
        // The group-by state doubles as the view; null until a JSON carrying "gbys" has been
        // parsed.
        return this.groupByState;
    }

    @Override
    public NodeProperties getDefinition() {
        return this.context;
    }

    void load(JSONObject obj) {
        // Despite its name this does a full parse (reload = false), not the incremental load used by
        // refreshFromJson.
        parseJson(obj, false);
    }

    void parseJson(JSONObject obj, boolean reload) {
        // The chapter key is replaced on every parse, and each new section below gets it as key
        // and page id.
        key = obj.optString("k");
        // OR-assignment: a JSON without "loaded" never clears a chapter already marked loaded.
        this.loaded |= obj.optBoolean("loaded");
        this.headerMode = obj.optString("mh");
        JSONObject groupBySelections = obj.optJSONObject("gbys");
        if (groupBySelections != null) {
            // The GroupByRoot is created once and reused; on reload the selections are applied
            // onto the existing state instead of being parsed fresh.
            if (this.groupByState == null) {
                this.groupByState = new GroupByRoot(this.key);
                this.groupByState.setListener(context);
            }
            if (reload)
                this.groupByState.applyJson(groupBySelections);
            else
                this.groupByState.parseJson(groupBySelections);
        }
        JSONArray sectionArray = obj.optJSONArray("sections");
        // The list must exist before getChildByName is called below. It is kept across parses, so
        // a non-reload parse appends new sections after the existing ones, even under keys already
        // present.
        if (this.sections==null)
            this.sections = new ArrayList<>();
        if (sectionArray != null) {
            SectionContainerNode section;
            SectionContainerNode existing;
            JSONObject sectionObject;
            for (int i = 0; i < sectionArray.length(); i++) {
                sectionObject = sectionArray.optJSONObject(i);
                // Sections are matched by their "k". On reload a match is updated in place and
                // anything else is appended; e.g. with A and B present, a reload listing B and C
                // updates B, adds C and leaves A.
                existing = (SectionContainerNode) getChildByName(sectionObject.optString("k"));
                if (reload && existing != null) {
                    existing.load(sectionObject);
                } else {
                    section = new SectionContainerNode();
                    section.parent = this;
                    section.key = key;
                    section.setDataset(context);
                    section.setRepository(document);
                    section.setPageId(key);
                    section.parseJson(sectionObject);
                    this.sections.add(section);
                }
            }
        }
        // Same merge as loadJson, applied to the styles carried under "xtabStyles".
        JSONObject xtabStylesObj = obj.optJSONObject("xtabStyles");
        if (xtabStylesObj != null && xtabStylesObj.length() > 0) {
            if (this.xtabStyles == null)
                this.xtabStyles = new HashMap<>();
            Iterator<String> keys = xtabStylesObj.keys();
            CssStyle style;
            String key;
            for (; keys.hasNext();) {
                key = keys.next();
                style = CssStyle.create(xtabStylesObj.optJSONObject(key));
                if (style != null)
                    this.xtabStyles.put(key, style);
            }
        }
    }

    @Override
    public boolean isActive() {
        return loaded;
    }

    @Override
    public boolean isHidden() {
        return true;
    }

    @Override
    public void markForReload() {
        loaded = false;
    }

    void setDocument(DocumentPage p) {
        this.document = p;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    @Override
    public ReportNode getParent() {
        // A chapter is the root of its tree, so it has no parent and getIndex gives 0.
        return null;
    }

    @Override
    public CssStyle getFieldInfo(String title) {
        return this.xtabStyles==null ? null : this.xtabStyles.get(title);
    }

    @Override
    public int getIndex() {
        return 0;
    }

    @Override
    public void addUnit(InfoWindowNode cell) {
        if (cell != null) {
            if (this.cellsByKey == null)
                this.cellsByKey = new HashMap<>();
            // Example: chapter "K1" and cell "c" at index 2 give "K1c_2", the same form
            // getUnitByName builds for its lookup.
            final String cellKey = getKey() + cell.getKey() + "_" + cell.getIndex();
            this.cellsByKey.put(cellKey, cell);
            // A later cell with placement code 4 replaces the earlier one.
            if (cell.getPlacementCode() == 4)
                specialCell = cell;
        }
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public ReportNode getChildAt(int idx) {
        // No bounds check here: idx must lie within the current sections.
        return this.sections.get(idx);
    }

    @Override
    public ChartNode getChildByName(String key) {
        if (key == null)
            return null;
        // Linear scan that returns the first section with an equal key.
        for (ChartNode section : this.sections) {
            if (key.equals(section.getKey()))
                return section;
        }
        return null;
    }

    void setContext(NodeProperties context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return this.key;
    }

    @Override
    public boolean hasUnit(String string) {
        // True only for a non-empty name that clearUnits has already collected.
        return !TextUtils.isEmpty(string)
                && !this.matchedNames.isEmpty()
                && this.matchedNames.contains(string);
    }

    @Override
    public SectionNode getContent() {
        return this;
    }

    @Override
    public ElementNode getStyle() {
        // Looked up on demand because the document may be set after construction; the result stays
        // null while no document is set or no node matches, and the lookup is retried on the next
        // call.
        if (this.resolvedNode == null && this.document!=null)
            this.resolvedNode = this.document.getNodeByKey(key);
        return this.resolvedNode;
    }

    @Override
    public HashMap<String, InfoWindowNode> getUnitsMap() {
        return this.cellsByKey;
    }

    public void refreshFromJson(JSONObject json) {
        parseJson(json, true);
    }

    @Override
    public List<ReportNode> getChildren() {
        // Copies the list and throws on a null list, for the same reason as getChildByName.
        return new ArrayList<>(getChildUnits());
    }

    @Override
    public boolean isSelected() {
        return true;
    }

    @Override
    public InfoWindowNode getUnitByName(String key, int index) {
        InfoWindowNode cell = null;
        if (key != null && this.cellsByKey != null) {
            // Same key form as addUnit, so a cell is found only by the exact key and index it was
            // added with.
            String cellKey = getKey() + key + "_" + index;
            cell = this.cellsByKey.get(cellKey);
        }
        return cell;
    }

    @Override
    public void clearUnits() {
        // The layout node is cast to PageNode and its getHeight value is used as the target key
        // (for ReportSection that is its "visGK" value). Names along the path to that key are
        // appended to matchedNames for hasUnit; an empty value adds nothing.
        ElementNode style = getStyle();
        String path = style==null ? null : ((PageNode) style).getHeight();
        if (!TextUtils.isEmpty(path))
            addChildNames(path, this.matchedNames);
    }
}
