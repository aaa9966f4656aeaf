/*
 * Holds one page layout of a report: page size, margins, orientation, zoom and several flags, plus
 * the child units it contains, all read from JSON. parseJson creates or reuses a node for each
 * entry of "units", files it under its key, groups it under each of its tokens, and keeps a text
 * descriptor for units that carry "txi"; load runs the same parse in reload mode. Several PageNode
 * getters return fields whose names differ from the getter's, such as getHeight giving the visGK
 * value and getPadding the page height.
 */
package app.report;

import app.core.ElementNode;
import app.core.NodeProperties;
import app.core.NodeType;
import app.core.PageNode;
import app.core.SectionType;
import validation.TextDescriptor;
import validation.TextDescriptorImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

class ReportSection extends BaseNode implements PageNode {
    private String title;
    /**
     * Units grouped under each token of their "tks" value; one unit may sit in several groups, and
     * groups left empty are removed.
     */
    private HashMap<String, ArrayList<ElementNode>> tagGroups;
    private String visName;
    /**
     * Read only from a JSON marked loaded, so it keeps its last value through parses that are not.
     */
    private String visGk;

    private int pageWidth;
    private int pageHeight;
    private int marginTop;
    private int marginRight;
    private int marginBottom;
    private int marginLeft;

    private NodeProperties.PageOrientation orientation;
    private boolean interactiveWindow;
    private boolean drillEnabled;
    private boolean dividedPageBreak;
    /**
     * Only ORed with the JSON flag by parseJson; setWrapped can clear it.
     */
    private boolean loaded = false;
    private double zoomFactor;
    /**
     * Units by their JSON key, so a later parse updates the same object instead of creating a new
     * one.
     */
    private HashMap<String, ElementNode> unitMap;
    /**
     * Text descriptors by unit key; null until some unit carries "txi".
     */
    private HashMap<String, TextDescriptor> textInfos;

    /**
     * String values of "cgbMap", merged across parses; a new value replaces the old one under the
     * same key.
     */
    private HashMap<String, String> cgbMap;

    private boolean usePageWidth;

    @Override
    public float getWidth() {
        return pageWidth;
    }

    @Override
    public String getHeight() {
        return visGk;
    }

    void setDocument(NodeProperties document) {
        this.dataset = document;
    }

    @Override
    public NodeProperties.PageOrientation getOrientation() {
        return orientation;
    }

    @Override
    public boolean isBold() {
        return drillEnabled;
    }

    @Override
    public boolean isItalic() {
        return interactiveWindow;
    }

    @Override
    public double getScale() {
        return zoomFactor;
    }

    @Override
    public HashMap<String, ArrayList<ElementNode>> getChildPages() {
        return tagGroups;
    }

    @Override
    public void setWrapped(boolean wrapped) {
        loaded = wrapped;
    }

    @Override
    public float getMargin() {
        // Width left between the side margins; e.g. width 800, left 40 and right 60 give 700.
        return pageWidth - marginLeft - marginRight;
    }

    @Override
    public boolean isEnabled() {
        return loaded;
    }

    // picks the node class for a unit from its type code
    private BaseNode createUnit(JSONObject obj, int type, int ntype) {
        BaseNode unit = null;
        switch(type) {
            case 101:
            case 102:
            case 105:
            case 106:
            case 112:
                unit = new FormatNode();
                break;
            case 111:
                // Code 111 is split by its "style": 7 or 8 builds a NumericField, anything else a
                // ReportField.
                int style = obj.optInt("style");
                if (style == 8 || style == 7) {
                    unit = new NumericField();
                } else {
                    unit = new ReportField();
                }
                break;
            case 115:
            case 521:
            case 522:
            case 527:
                unit = new TitledNode();
                break;
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
                unit = new GroupingNode();
                break;
            case 4:
                unit = new FormatNode();
                break;
            case 8:
                unit = new ControlNode();
                break;
            case 9:
                unit = new app.report.PageNode();
                break;
            case 107:
                unit = new HeightedItem();
                break;

            // Unmatched type codes fall back to the node type "nt": a field group gets a plain
            // BaseNode with type 51 and a section a GroupingNode; anything else gives null, and no
            // node is stored for the unit.
            default: {
                if (ntype == NodeType.DssRWNodeFieldGroup.ordinal()) {
                    unit = new BaseNode();
                    unit.type = 51;
                } else if (ntype == NodeType.DssRWNodeSection.ordinal()) {
                    unit = new GroupingNode();
                }
            }
        }
        return unit;
    }

    /**
     * When reload is true, units already present in unitMap are refreshed through load; otherwise they
     * are parsed with parseJson. Either way an existing unit object is kept under its key rather
     * than replaced.
     */
    void parseJson(JSONObject obj, boolean reload) {
        JSONObject unitObj, unitsObj;
        BaseNode unit;
        String unitName, links;
        // Base fields are parsed first, before the layout's own keys.
        super.parseJson(obj);
        unitsObj = obj.optJSONObject("units");
        this.title = obj.optString("title");
        // The local flag decides whether the vis fields are read from this JSON, while the field
        // keeps any earlier true.
        boolean loaded = obj.optBoolean("loaded");
        this.loaded |= loaded;
        this.orientation = NodeProperties.PageOrientation.fromCode(obj.optInt("or"));
        if (loaded) {
            this.visName = obj.optString("visName");
            this.visGk = obj.optString("visGK");
        }
        this.interactiveWindow = obj.optBoolean("iw");
        this.dividedPageBreak = obj.optBoolean("dpb");
        this.drillEnabled = obj.optBoolean("dri");
        // The section type is set to generic on every parse, regardless of the JSON.
        this.sectionType = SectionType.DssRWSectionGeneric;
        this.zoomFactor = obj.optDouble("zf");
        // Defaults to true when "upw" is absent.
        this.usePageWidth = obj.optBoolean("upw", true);
        // Sizes come from string values through ElementFormat.parsePixels; a missing key passes an
        // empty string.
        this.pageWidth = ElementFormat.parsePixels(obj.optString("pagewidth"));
        this.pageHeight = ElementFormat.parsePixels(obj.optString("pageheight"));
        this.marginLeft = ElementFormat.parsePixels(obj.optString("marginLeft"));
        this.marginTop = ElementFormat.parsePixels(obj.optString("marginTop"));
        this.marginRight = ElementFormat.parsePixels(obj.optString("marginRight"));
        this.marginBottom = ElementFormat.parsePixels(obj.optString("marginBottom"));
        if (this.unitMap == null)
            this.unitMap = new HashMap<>();
        if (unitsObj!=null) {
            Iterator<String> keys = unitsObj.keys();
            if (this.tagGroups == null)
                this.tagGroups = new HashMap<>();
            for (;keys.hasNext();) {
                unitName = keys.next();
                unitObj = unitsObj.optJSONObject(unitName);
                // A missing "t" gives 0, which no case matches, so "nt" decides; a missing "nt"
                // gives -1.
                int type = unitObj.optInt("t");
                int ntype = unitObj.optInt("nt", -1);
                // reuse the unit already parsed under this key
                unit = (BaseNode) getPageByName(unitName);
                if (unit == null)
                    unit = createUnit(unitObj, type, ntype);
                // Key and dataset are set again on every parse, so a reused unit follows the
                // current dataset.
                if (unit != null) {
                    unit.setKey(unitName);
                    unit.setDataset(dataset);
                    if (reload)
                        unit.load(unitObj);
                    else
                        unit.parseJson(unitObj);
                    this.unitMap.put(unitName, unit);
                    // The unit is first taken out of every group, so a reparse with different
                    // "tks" moves it instead of leaving old memberships; groups left empty are
                    // dropped.
                    Iterator<ArrayList<ElementNode>> groups = tagGroups.values().iterator();
                    while (groups.hasNext()) {
                        ArrayList<ElementNode> group = groups.next();
                        group.remove(unit);
                        if (group.isEmpty())
                            groups.remove();
                    }
                    if (unitObj.has("tks")) {
                        links = unitObj.optString("tks");
                        if (links!=null && links.length()>0) {
                            String[] tokens = links.split("\u001E");
                            for (int i = 0; tokens!=null && i < tokens.length; i++) {
                                ArrayList<ElementNode> al = tagGroups.get(tokens[i]);
                                if (al == null)
                                    al = new ArrayList<>();
                                al.add(unit);
                                tagGroups.put(tokens[i], al);
                            }
                        }
                    }
                }
                // text info of the unit, kept even when no node was created for it
                JSONObject txi = unitObj.optJSONObject("txi");
                if (txi != null) {
                    TextDescriptorImpl sm = new TextDescriptorImpl();
                    // With "fgk" present, the descriptor runs in single mode with that text and
                    // the "tt" count.
                    if (unitObj.has("fgk")) {
                        sm.setSingleMode(true);
                        sm.setText(unitObj.optString("fgk"));
                        sm.setCount(unitObj.optInt("tt"));
                    }
                    sm.parse(txi);
                    sm.setTag(unitName);
                    // A new descriptor replaces the old one on every parse, reload included.
                    sm.setTypeCategory(type);
                    if (this.textInfos == null)
                        this.textInfos = new HashMap<>();
                    this.textInfos.put(unitName, sm);
                }
            }
        }
        JSONObject cgbObj = obj.optJSONObject("cgbMap");
        if (this.cgbMap == null)
            this.cgbMap = new HashMap<>();
        if (cgbObj != null) {
            Iterator<String> keys = cgbObj.keys();
            String key;
            for (; keys.hasNext();) {
                key = keys.next();
                cgbMap.put(key, cgbObj.optString(key));
            }
        }
    }

    @Override
    void parseJson(JSONObject obj) {
        parseJson(obj, false);
    }

    @Override
    public boolean isLocked() {
        return dividedPageBreak;
    }

    @Override
    public void load(JSONObject obj) {
        parseJson(obj, true);
    }

    @Override
    public int getElementIndex() {
        return 1000;
    }

    @Override
    public boolean isVisibleInPage() {
        return this.usePageWidth;
    }

    @Override
    public boolean isElementVisible() {
        return true;
    }

    // The id of the document that holds this layout.
    @Override
    public String getPageId() {
        return dataset != null ? dataset.getDocumentId() : null;
    }

    @Override
    public String getNote() {
        return this.visName;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public ElementNode getPageByName(String key) {
        // Stays null until the first parse creates unitMap; parseJson relies on a null result to
        // tell new units from reused ones.
        ElementNode cn = null;
        if (this.unitMap != null)
            cn = unitMap.get(key);
        return cn;
    }

    @Override
    public float getPadding() {
        return pageHeight;
    }

    @Override
    public HashMap<String, TextDescriptor> getStyleMap() {
        return this.textInfos;
    }
}
