/*
 * Builds and refreshes a tree of report nodes from JSON. parseJson builds the children afresh,
 * while load takes the same loadChildren path to update matching children in place, matching them
 * through a map keyed by key and widget id that registerNode fills and findChild reads. For each
 * JSON entry, createChild looks up the definition in the repository, chooses the node class from
 * its element index or group-by type, gives it the shared repository, dataset and page, and lets
 * it parse itself. refreshChart clears state for element index 9 so that the next load rebuilds
 * everything, and children and nodesByKey are always cleared together.
 */
package app.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.core.ChartNode;
import app.core.ElementNode;
import app.core.TitledNode;
import app.core.InfoWindowNode;
import app.core.NodeProperties;
import app.core.NodeType;
import app.core.ReportNode;
import app.core.SectionType;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Container node for report sections and group-by blocks.
 */
class SectionContainerNode extends ContainerNode implements ChartNode {

    /**
     * Set from the parent's key at creation, then from the element name when one is given; also
     * returned as the chart name.
     */
    String sectionName;
    /**
     * Null before the first parse and after refreshChart on element index 9; otherwise rebuilt
     * from "pbes" on each parse.
     */
    private List<Integer> pageBreaks;
    /**
     * Copied from "tid" on each parse and returned as the chart title.
     */
    String templateId = null;
    /**
     * Lookup index for children; it must hold only nodes that are in children, so the two are
     * cleared together.
     */
    private HashMap<String, ReportNode> nodesByKey = new HashMap<>();

    /**
     * Each node is stored under two keys, "key:-1" and "key:wid", so findChild matches both a
     * lookup by key only and a lookup by key plus widget id. For example, key "K1" with wid 3
     * gives "K1:-1" and "K1:3". A later node with the same key replaces the "key:-1" entry.
     */
    private void registerNode(String key, int wid, ReportNode node) {
        nodesByKey.put(key + ":" + -1, node);
        StringBuilder sb = new StringBuilder()
                .append(key).append(':').append(wid);
        nodesByKey.put(sb.toString(), node);
    }

    /**
     * True only when the grandparent, not the parent, is a details section. A null parent or
     * grandparent gives false.
     */
    boolean isInGroupSection() {
        ReportNode parent = this.getParent();
        if (parent != null) {
            parent = parent.getParent();
        }
        return parent != null && parent.getStyle().getNodeType() == NodeType.DssRWNodeSection
                && parent.getStyle().getElementType() == SectionType.DssRWSectionDetails;
    }

    /**
     * Builds the child for one JSON entry from its "k" definition. Returns null when the
     * definition is missing or the element index maps to no node class. The setup runs before
     * parseJson, so the parse can already use the definition, repository, dataset and page.
     */
    WidgetNode createChild(JSONObject object) {
        WidgetNode node = null;
        String attr = object.optString("k");
        // The definition is looked up by the "k" value within this node's page; an absent "k" is
        // read as an empty string.
        ElementNode def = repository.findNode(attr, pageId);
        if (def == null) {
            return null;
        }
        int elementIndex = def.getElementIndex();
        SectionContainerNode section;
        // the element index decides which node class is created
        switch (elementIndex) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 51:
                section = new SectionContainerNode();
                node = section;
                // The new section takes this container's key as its name until loadChildren
                // replaces it with a non-empty element name.
                section.sectionName = key;
                break;
            case 8:
                node = new PanelStackNode();
                break;
            case 101:
            case 102:
            case 105:
            case 106:
            case 107:
            case 112:
                node = new CellValue();
                break;
            case 111:
                node = new GroupNode();
                break;
            case 115:
            case 521:
            case 522:
            case 527:
                XtabVisualization xtab = new XtabVisualization();
                node = xtab;
                // Visualizations start unloaded.
                xtab.loaded = false;
                break;
            // Group-by element types become sections even when their element index has no case
            // above; every other type leaves node null.
            default:
                if (def.getElementType() == SectionType.DssRWSectionGroupByFooter
                        || def.getElementType() == SectionType.DssRWSectionGroupBySection
                        || def.getElementType() == SectionType.DssRWSectionGroupByHeader) {
                    section = new SectionContainerNode();
                    node = section;
                    section.sectionName = key;
                }
                break;
        }
        if (node != null) {
            node.setDefinition(def);
            node.setRepository(repository);
            node.setDataset(dataset);
            node.setPageId(pageId);
            // The parent is linked before parsing, so the child's own parse already has its place
            // in the tree.
            node.parent = this;
            node.parseJson(object);
            // Info windows are registered with their page only when the dataset, its data and the
            // page all exist; otherwise the registration is skipped.
            if (node instanceof InfoWindowNode) {
                NodeProperties data = dataset;
                if (data != null && data.getData() != null && dataset.getData().getSectionByName(pageId) != null) {
                    dataset.getData().getSectionByName(pageId)
                            .addUnit((InfoWindowNode) node);
                }
            }
        }
        return node;
    }

    /**
     * Picks the JSON array that holds the children for this element index: "objects", "fields",
     * "subsections" or "sections". Group-by types with no matching index use "sections". Any other
     * type returns null, so it has no children.
     */
    JSONArray getChildArray(JSONObject object) {
        String objects;
        definition = getStyle();
        int elementIndex = definition.getElementIndex();
        // For example, index 3 reads "subsections", indexes 4 and 9 read "objects", and index 8
        // reads "sections" only when its type is a group-by type.
        if (elementIndex == 9) {
            objects = "objects";
        } else {
            if (elementIndex == 51) {
                objects = "fields";
            } else {
                switch (elementIndex) {
                    case 2:
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                        objects = "subsections";
                        break;
                    default:
                        switch (elementIndex) {
                            case 4:
                                objects = "objects";
                                break;
                            default:
                                if (definition.getElementType() == SectionType.DssRWSectionGroupByFooter
                                        || definition.getElementType() == SectionType.DssRWSectionGroupBySection
                                        || definition.getElementType() == SectionType.DssRWSectionGroupByHeader) {
                                    objects = "sections";
                                } else {
                                    objects = null;
                                }
                                break;
                        }
                }
            }
        }
        if (objects != null) {
            // A missing key gives null from optJSONArray, which is treated the same as having no
            // children.
            return object.optJSONArray(objects);
        }
        return null;
    }

    /**
     * Shared parse path. With load false, every child is created afresh. With load true, matching
     * children are updated in place and unknown ones are appended.
     */
    void loadChildren(JSONObject object, boolean load) {
        // The base class parses the object before the style is read below.
        super.parseJson(object);
        JSONArray arr = getChildArray(object);
        // The list is kept across reloads so that existing children can be matched and updated.
        if (children == null) {
            children = new ArrayList<>();
        }
        definition = getStyle();
        // The earlier name is kept so that a section created by createChild keeps its parent's key
        // when its element name is empty.
        String name = sectionName;
        // A null or empty element name keeps the name that was set earlier.
        sectionName = (definition.getElementName() == null || definition.getElementName().length() <= 0)
                ? name : definition.getElementName();
        // When the group-by section named by the dataset expression reloads, both the child list
        // and the key map are emptied. Every child is then rebuilt rather than merged.
        if (load && sectionName != null && sectionName.equals(dataset.getExpression())
                && definition.getElementType() == SectionType.DssRWSectionGroupBySection) {
            // The children and the lookup map are cleared together so that findChild does not
            // return a node that was removed.
            children.clear();
            nodesByKey.clear();
        }
        // Field groups inside a details section are also rebuilt from scratch on each load.
        if (load && getStyle().getNodeType() == NodeType.DssRWNodeFieldGroup && isInGroupSection()) {
            children.clear();
            nodesByKey.clear();
        }
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject child = arr.optJSONObject(i);
                // With load false, findChild is never consulted, so duplicate key and wid pairs in
                // the JSON each become a child, and the later one owns both lookup entries.
                WidgetNode existing = null;
                // A child is matched on "k" and "wid". A missing "wid" is read as 0, not -1.
                if (load) {
                    existing = (WidgetNode) findChild(
                            child.optString("k"),
                            child.optInt("wid"));
                }
                if (load && existing != null) {
                    existing.load(child);
                } else {
                    WidgetNode created = createChild(child);
                    // A null result, from a missing definition or an unmatched element index, is
                    // dropped without being registered.
                    if (created != null) {
                        children.add(created);
                        registerNode(child.optString("k"),
                                child.optInt("wid"), created);
                    }
                }
            }
        }
        // The page-break list is replaced on every parse. A missing "pbes" gives an empty list
        // rather than null.
        JSONArray pageBreaksJson = object.optJSONArray("pbes");
        // templateId is null, not empty, when "tid" is absent.
        String tid = object.has("tid") ? object.optString("tid") : null;
        templateId = tid;
        // For example, "pbes": [2, 5] gives [2, 5]; an entry that is not a number becomes 0
        // through optInt.
        pageBreaks = new ArrayList<>();
        if (pageBreaksJson != null) {
            for (int i = 0; i < pageBreaksJson.length(); i++) {
                pageBreaks.add(Integer.valueOf(pageBreaksJson.optInt(i)));
            }
        }
    }

    public void setName(String name) {
        sectionName = name;
    }

    @Override
    public String getChartTitle() {
        return templateId;
    }

    @Override
    public String getChartName() {
        return sectionName;
    }

    @Override
    void parseJson(JSONObject object) {
        // Nothing is matched on this path, so calling it on a node that already has children
        // appends the new ones after them.
        loadChildren(object, false);
    }

    @Override
    public ReportNode findChild(String key, int wid) {
        // The lookup key is built as in registerNode; wid -1 finds the latest node registered
        // under the key, whatever its wid.
        return key == null ? null : nodesByKey.get(key + ":" + wid);
    }

    @Override
    public void load(JSONObject object) {
        // Visibility is captured before the reload. If the reload changes it, this node's key is
        // handed to the dataset.
        boolean visible = isVisible();
        loadChildren(object, true);
        if (visible != isVisible()) {
            dataset.addPromptKey(key);
        }
    }

    @Override
    public void refreshChart() {
        definition = getStyle();
        // Only element index 9 drops its children, key map and page breaks. A later load therefore
        // sees a null list and creates every child again.
        if (definition.getElementIndex() == 9) {
            children = null;
            nodesByKey.clear();
            pageBreaks = null;
            // The flag on the definition is reset only when the definition is a TitledNode.
            if (definition instanceof TitledNode) {
                ((TitledNode) definition).setFlag(false);
            }
        }
    }
}
