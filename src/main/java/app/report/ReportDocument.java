/*
 * Builds a document model from server JSON. loadFromJson reads the dataset definitions, identity
 * fields and flags, and builds the ViewSet from "defn", the DataSection from "data", the prompt
 * group from "prompt" and tracking info from "ci". The view set is created before the data section
 * because every data chapter receives it, and both get this document as their context.
 * updateFromJson later applies incremental changes (prompt keys, update expression and current
 * layout key) and then refreshes both parts in place. Several interface methods return fields
 * whose names differ from the method's, for example getFont returns the report state and
 * getBorderStyle the bound project.
 */
package app.report;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config2.Project;
import app.data.ConfigIdComparer;
import app.data.ReportState;
import app.prompt.ItemGroup;
import app.core.ChildStore;
import app.core.DocumentPage;
import app.core.NodeProperties;
import app.core.PageNode;
import app.core.ReportNode;
import app.core.SectionHolder;
import app.core.SectionNode;

class ReportDocument implements NodeProperties {
    private int applyGbToAll;           // GB updates to all layouts or not
    private JSONObject definition;
    private DataSection dataSet;
    private ViewSet viewSet;
    private ReportState state;
    private ItemGroup prompts;
    private String modelId;
    private String objectId;
    private String authorId;
    private String name;
    private String layoutKey;
    private boolean enableZoom;
    private JSONObject watermark;
    private ZoomType zoomType;
    private TrackingInfo chartInfo;
    /**
     * Read from "rf", -1 when absent, and returned by getAutoRefreshInterval.
     */
    private int rowFormat;
    private JSONObject datasetsJson;
    private List<DatasetEntry> datasets;
    /**
     * Position, in key iteration order, of the last dataset flagged isDefault; -1 when no dataset
     * is flagged or none are loaded.
     */
    private int defaultDatasetIndex = -1;
    private boolean fullScreen;
    private boolean editable = true;
    private boolean includeFormats;
    /**
     * Keys split from "pukeys" on update or added through addPromptKey; null when there are none.
     */
    private List<String> promptKeys;
    private String overrideTitle;
    private boolean useOverrideTitle;
    private String updateGb;
    /**
     * A HashSet, so getSubtitle lists the elements in no fixed order and ignores repeats.
     */
    private Set<String> selectedElements;
    private boolean docSupported = true;
    private boolean htmlContentControl;
    private boolean showBarsTemporarily = true;
    private boolean serverAllowsHtml;
    private boolean objectAllowsHtml;
    private Project dataSource;
    private boolean visualInsight;
    private boolean fromSubscription;
    private boolean cacheAvailable;
    private boolean cacheShared;
    private boolean cached;
    private boolean report;
    private final ChildStore childStore = new ChildStore();

    public ReportDocument() {
        // The report state is given this document before any JSON is loaded.
        state = new ReportState(this);
        selectedElements = new HashSet<>(0);
    }

    /**
     * The attribute and measure lists stay null until the first non-null object is added, so a
     * dataset without any yields null rather than an empty list.
     */
    class DatasetEntry {
        String name;
        boolean isDefault;
        List<DatasetObject> attributes;
        List<DatasetObject> measures;

        public void addAttribute(DatasetObject att) {
            if (att == null) {
                return;
            }

            if (this.attributes == null) {
                this.attributes = new ArrayList<>();
            }

            this.attributes.add(att);
        }

        public void addMeasure(DatasetObject mx) {
            if (mx == null) {
                return;
            }

            if (this.measures == null) {
                this.measures = new ArrayList<>();
            }

            this.measures.add(mx);
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setDefault(boolean isDefault) {
            this.isDefault = isDefault;
        }
    }

    private List<String> splitKeys(String keys) {
        List<String> list = new ArrayList<>();
        if (keys != null) {
            String[] temp = keys.split("\u001e");
            for (int i=0; i<temp.length; i++) {
                String key = temp[i];
                if (key != null && key.length() > 0) {
                    list.add(key);
                }
            }
        }

        return list.size() == 0 ? null : list;
    }

    /**
     * For each prompt key, visits every data section except the current layout's, looks up the
     * view layout with the same key, and calls setWrapped(false) on it when it holds a page named
     * by that prompt key. The method needs prompt keys, a data section and a view set, and does
     * nothing without any of them.
     */
    private void applyPromptAnswers() {
        if (this.promptKeys == null || getData() == null || getPageInfo() == null)
            return;

        for (int i = 0; i < this.promptKeys.size(); i++) {
            List<SectionNode> datasets = this.getData().getSections();
            if (datasets != null && datasets.size() > 0) {
                for (ReportNode dataset : datasets) {
                    if (!ConfigIdComparer.equalsNullSafe(this.layoutKey, dataset.getKey())) {
                        PageNode layout = getPageInfo().getNodeByKey(dataset.getKey());
                        if (layout != null && layout.getPageByName(this.promptKeys.get(i)) != null) {
                            layout.setWrapped(false);
                        }
                    }
                }
            }
        }
    }

    @Override
    public String getAlias() {
        return name;
    }

    @Override
    public boolean isDocSupported() {
        return docSupported && !isVisualInsight();
    }

    @Override
    public boolean isIncludeFormats() {
        return includeFormats;
    }

    @Override
    public String getSubtitle() {
        if (selectedElements.size() == 0) {
            return null;
        }

        StringBuilder keys = new StringBuilder();
        for (String elem : selectedElements) {
            keys.append(elem).append("\u001e");
        }

        return keys.toString();
    }

    @Override
    public void setPrompts(ItemGroup prompts) {
        this.prompts = prompts;
    }

    @Override
    public String getKeyName() {
        return layoutKey;
    }

    @Override
    public String getLabelText() {
        // The override title is used only when the flag is set and a title was given; otherwise
        // the name from "n" is used.
        return useOverrideTitle && overrideTitle != null ? overrideTitle: name;
    }

    @Override
    public boolean isLayoutSyncRequired() {
        // Only the value 2 from "applyGBtoAllLayouts" requires sync; the default 0 and every other
        // value do not.
        return applyGbToAll == 2;
    }

    @Override
    public JSONObject getJsonSettings() {
        return definition;
    }

    @Override
    public boolean isShowingBarsTemporarily() {
        return showBarsTemporarily;
    }

    @Override
    public void addPromptKey(String key) {
        // Blank keys are ignored, but duplicates are kept.
        if (ConfigIdComparer.isBlank(key))
            return;
        if (promptKeys == null) {
            promptKeys = new ArrayList<>();
        }
        promptKeys.add(key);
    }

    @Override
    public boolean isServerAllowsHtml() {
        return serverAllowsHtml;
    }

    @Override
    public boolean isFullScreen() {
        return this.fullScreen;
    }

    @Override
    public boolean isReport() {
        return report;
    }

    // No JSON key is known yet for a label that spans all pages: a label shows its own page.
    @Override
    public boolean isAllPages() {
        return false;
    }

    @Override
    public ChildStore getChildStore() {
        return childStore;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public TrackingInfo getRefreshRequest() {
        return chartInfo;
    }

    public boolean isVisualInsight() {
        return visualInsight;
    }

    @Override
    public void setOverrideTitle(String title) {
        overrideTitle = title;
    }

    @Override
    public ReportState getFont() {
        return state;
    }

    @Override
    public List<String> getLabels() {
        return promptKeys;
    }

    @Override
    public boolean isObjectAllowsHtml() {
        return objectAllowsHtml;
    }

    @Override
    public int getAutoRefreshInterval() {
        return rowFormat;
    }

    @Override
    public Project getBorderStyle() {
        return dataSource;
    }

    @Override
    public String getExpression() {
        return updateGb;
    }

    @Override
    public ZoomType getLayout() {
        return zoomType;
    }

    void loadFromJson(JSONObject obj) {
        datasetsJson = obj.optJSONObject("datasets");
        if (datasetsJson != null) {
            datasets = new ArrayList<>();

            // Entries are appended in the JSON object's key iteration order and index counts that
            // order, so defaultDatasetIndex is a position in datasets.
            Iterator<String> iterator = datasetsJson.keys();
            int length = datasetsJson.length();
            int index = -1;
            while (iterator.hasNext()) {
                index++;
                String name = iterator.next();
                JSONObject dataset = datasetsJson.optJSONObject(name);
                JSONObject datasets = datasetsJson;
                DatasetEntry entry = new DatasetEntry();
                this.datasets.add(entry);
                entry.setName(name);
                // With several defaults the last one sets defaultDatasetIndex, while each entry
                // keeps its own flag.
                boolean isDefault = dataset.optBoolean("isDefault");
                if (isDefault)
                    defaultDatasetIndex = index;
                entry.setDefault(isDefault);

                JSONArray attributes = datasets.optJSONObject(name).optJSONArray("att");
                if (attributes != null && attributes.length() > 0) {
                    for (int i=0; i<attributes.length(); i++) {
                        JSONObject attribute = attributes.optJSONObject(i);
                        DatasetObject field = new DatasetObject();
                        field.parseJson(attribute);
                        entry.addAttribute(field);
                    }
                }

                JSONArray measures = datasets.optJSONObject(name).optJSONArray("mx");
                if (measures != null && measures.length() > 0) {
                    for (int i=0; i<measures.length(); i++) {
                        JSONObject measure = measures.optJSONObject(i);
                        DatasetObject field = new DatasetObject();
                        field.parseJson(measure);
                        entry.addMeasure(field);
                    }
                }
            }
        }

        objectId = obj.optString("oid");
        name = obj.optString("n");
        modelId = obj.optString("mid");
        layoutKey = obj.optString("currlaykey");
        // optInt gives 0 when "zt" is absent, so the first ZoomType is the default; any value must
        // be a valid ordinal of ZoomType.
        zoomType = ZoomType.values()[obj.optInt("zt")];
        definition = obj.optJSONObject("defn");
        // Documents count as supported unless "doc_supported" is 0, while "isVI" must be exactly 1
        // to mark a visual insight.
        docSupported = obj.optInt("doc_supported", 1) != 0;
        visualInsight = obj.optInt("isVI", 0) == 1;
        applyGbToAll = obj.optInt("applyGBtoAllLayouts", 0);
        enableZoom = obj.optBoolean("enableZoom", false);

        // Built before the data section, which passes the view set to each new chapter; without
        // "defn" it stays null and the chapters receive null.
        if (definition != null) {
            viewSet = new ViewSet();
            viewSet.setDocument(this);
            viewSet.parseJson(definition);
        }

        JSONObject data = obj.optJSONObject("data");

        if (data != null) {
            dataSet = new DataSection();
            dataSet.setViewSet(viewSet);
            dataSet.setDocument(this);
            dataSet.parseJson(data);
        }

        // Without a "prompt" key, any group set earlier through setPrompts is kept.
        if (obj.has("prompt")) {
            JSONObject json = obj.optJSONObject("prompt");
            this.prompts = PromptFactory.getInstance().createFilter(json);
        }

        if (obj.has("ci")) {
            chartInfo = new TrackingInfo();
            chartInfo.load(obj.optJSONObject("ci"));
        }

        rowFormat = obj.optInt("rf", -1);
        includeFormats = obj.optBoolean("ifc", false);
        fullScreen = obj.optBoolean("fs");
        showBarsTemporarily = obj.optBoolean("ShowingBarsTemporarily", true);
        watermark = obj.optJSONObject("wm");
        serverAllowsHtml = obj.optBoolean("serverLevelAllowsHtml");
        objectAllowsHtml = obj.optBoolean("objectLevelAllowsHtml");
        authorId = obj.optString("authorId", "");
        htmlContentControl = obj.optBoolean("objectLevelHtmlContentControlFeature");
        // Cache state of the document as sent with it; each is false when absent.
        fromSubscription = obj.optBoolean("fromSubscription");
        cacheAvailable = obj.optBoolean("cacheAvailable");
        cacheShared = obj.optBoolean("cacheShared");
        cached = obj.optBoolean("cached");
        // The same "isReport" key that a report's grid definition carries; false when absent.
        report = obj.optBoolean("isReport");
    }

    @Override
    public void setUseOverrideTitle(boolean useOverrideTitle) {
        this.useOverrideTitle = useOverrideTitle;
    }

    @Override
    public ItemGroup getCellStyle() {
        return prompts;
    }

    @Override
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public String getFormatName() {
        return modelId;
    }

    @Override
    public void setLayoutKey(String layoutId) {
        this.layoutKey = layoutId;
    }

    @Override
    public SectionHolder getData() {
        return dataSet;
    }

    void addSelectedElement(String element) {
        this.selectedElements.add(element);
    }

    @Override
    public JSONObject getJsonProperties() {
        return watermark;
    }

    @Override
    public boolean isHtmlContentControl() {
        return htmlContentControl;
    }

    @Override
    public void setDataSource(Project dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public boolean isPinchZoomEnabled() {
        return enableZoom;
    }

    @Override
    public DocumentPage getPageInfo() {
        return viewSet;
    }

    /**
     * Prompt keys are replaced and become null when "pukeys" is absent or empty, "updategb"
     * becomes "" when absent, and the layout key keeps its old value when "currlaykey" is absent.
     * applyPromptAnswers runs before the view set and data refresh, so it sees the layouts as they
     * were before this update. Both parts must exist, which means loadFromJson must have found
     * "defn" and "data".
     */
    @Override
    public void updateFromJson(JSONObject obj) {
        promptKeys = splitKeys(obj.optString("pukeys"));
        updateGb = obj.optString("updategb");
        layoutKey = obj.optString("currlaykey", layoutKey);
        applyPromptAnswers();
        viewSet.updateFromJson(obj.optJSONObject("defn"));
        dataSet.updateFromJson(obj.optJSONObject("data"));
    }

    @Override
    public String getOwnerName() {
        return authorId;
    }

    @Override
    public boolean isUseOverrideTitle() {
        return useOverrideTitle;
    }

    @Override
    public String getDocumentId() {
        return objectId;
    }

    @Override
    public void setDefaultId(String defaultId) {
        this.objectId = defaultId;
    }

    /**
     * True when the server gave a message id ("mid") for this document's instance.
     */
    @Override
    public boolean isFromSubscription() {
        return fromSubscription;
    }

    @Override
    public boolean isCacheAvailable() {
        return cacheAvailable;
    }

    @Override
    public boolean isCacheShared() {
        return cacheShared;
    }

    @Override
    public boolean isCached() {
        return cached;
    }

    @Override
    public boolean hasServerInstance() {
        // optString gives "" for a missing "mid", so this is false unless a non-empty model id was
        // loaded.
        return modelId != null && modelId.length() > 0;
    }
}
