/*
 * Serializable properties for a document or report node: titles and names, layout and zoom, HTML
 * permissions, editing, caching and subscription flags, auto-refresh interval, and JSON settings.
 * It also links to the page info (DocumentPage), the section data (SectionHolder) and a child
 * store. Mutation happens only through the setters, addPromptKey and updateFromJson. Page
 * orientation carries integer codes, while zoom type has only ordinals.
 */
package app.core;

import app.config2.Project;
import app.data.ReportState;
import app.report.TrackingInfo;

import app.prompt.ItemGroup;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public interface NodeProperties extends Serializable {
    public String getAlias();
    public boolean isDocSupported();
    public boolean isIncludeFormats();
    public ZoomType getLayout();
    public String getSubtitle();
    public void setPrompts(ItemGroup prompts);
    public String getKeyName();
    public String getLabelText();
    public boolean isLayoutSyncRequired();
    public JSONObject getJsonSettings();
    public boolean isShowingBarsTemporarily();
    /**
     * The override title and the switch read by isUseOverrideTitle are set through two separate
     * calls, setOverrideTitle and setUseOverrideTitle.
     */
    public void setOverrideTitle(String title);
    public boolean isServerAllowsHtml();
    public boolean isFullScreen();
    public boolean isReport();
    public boolean isAllPages();
    public ChildStore getChildStore();
    public boolean isEditable();
    public TrackingInfo getRefreshRequest();
    public boolean hasServerInstance();
    public void addPromptKey(String key);
    public ReportState getFont();
    public List<String> getLabels();
    public boolean isObjectAllowsHtml();
    public int getAutoRefreshInterval();
    public Project getBorderStyle();
    public void setUseOverrideTitle(boolean useOverrideTitle);
    public ItemGroup getCellStyle();
    public String getExpression();
    public void setEditable(boolean editable);
    public String getFormatName();
    public void setLayoutKey(String layoutId);
    public SectionHolder getData();
    public JSONObject getJsonProperties();
    public boolean isHtmlContentControl();
    public void setDataSource(Project dataSource);
    public boolean isPinchZoomEnabled();
    public DocumentPage getPageInfo();
    /**
     * Declares no checked exception, unlike ExportItem.readJson, which declares JSONException.
     */
    public void updateFromJson(JSONObject obj);
    public String getOwnerName();
    public boolean isUseOverrideTitle();
    public String getDocumentId();
    public void setDefaultId(String defaultId);
    public boolean isFromSubscription();
    public boolean isCacheAvailable();
    public boolean isCacheShared();
    public boolean isCached();
    
    /**
     * Orientation codes are 1 to 3 in declaration order, and fromCode returns the first match:
     * fromCode(2) yields EnumRWDocOrientationTypeLandscape, and fromCode(0) yields null.
     */
    public enum PageOrientation {
        EnumRWDocOrientationTypePortrait(1),
        EnumRWDocOrientationTypeLandscape(2),
        EnumRWDocOrientationTypeBoth(3);
        private int code;
        private PageOrientation(int code) {
            this.code = code;
        }
        public int getCode() {
            return code;
        }
        public static PageOrientation fromCode(int code) {
            PageOrientation[] opts = values();
            for (int i = 0; opts != null && i < opts.length; i++) {
                PageOrientation opt = opts[i];
                if (opt.getCode() == code) {
                    return opt;
                }
            }
            return null;
        }
    }
    /**
     * Has no numeric codes, so its only identity is the name or the ordinal (0 fixed, 1 fit width,
     * 2 fit page). Reordering the constants changes those ordinals.
     */
    public enum ZoomType {
        EnumRWDocZoomTypeFixed,
        EnumRWDocZoomTypeFitWidth,
        EnumRWDocZoomTypeFitPage
    }
}
