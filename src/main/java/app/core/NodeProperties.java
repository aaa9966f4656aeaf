package app.core;

import app.config2.Project;
import app.data.ReportState;
import app.report.TrackingInfo;

import app.prompt.ItemGroup;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

/**
 * Display and layout properties shared by report nodes; implementations must be Serializable.
 */
public interface NodeProperties extends Serializable {
    public String getAlias();
    public boolean isHighlighted();
    public boolean isUnderlined();
    public ZoomType getLayout();
    public String getSubtitle();
    public void setCellStyle(ItemGroup style);
    public String getKeyName();
    public String getLabelText();
    public boolean isWrapped();
    public JSONObject getJsonSettings();
    public boolean isHidden();
    public void setLabelText(String labelText);
    public boolean isResizable();
    public boolean isRequired();
    public boolean isReadOnly();
    public TrackingInfo getAxis();
    public void setSubtitle(String subtitle);
    public ReportState getFont();
    public List<String> getLabels();
    public boolean isFixedSize();
    public int getColumnIndex();
    public Project getBorderStyle();
    public void setWrapped(boolean wrapped);
    public ItemGroup getCellStyle();
    public String getExpression();
    public void setEditable(boolean editable);
    public String getFormatName();
    public void setFormatName(String formatName);
    public SectionHolder getData();
    public JSONObject getJsonProperties();
    public boolean isPrintable();
    public void setBorderStyle(Project border);
    public boolean isCollapsible();
    public DocumentPage getPageInfo();
    public void setJsonProperties(JSONObject props);
    public String getOwnerName();
    public boolean isSelectable();
    
    /**
     * Each orientation carries a fixed integer code; Both is 3, the sum of Portrait (1) and
     * Landscape (2).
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
        /**
         * Linear scan over all constants, so the cost grows with the number of constants. Any code
         * without a match, such as 0 or 4, returns null, so callers must handle null.
         */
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
     * No codes here, so only the declaration order gives the ordinal of each zoom type.
     */
    public enum ZoomType {
        EnumRWDocZoomTypeFixed,
        EnumRWDocZoomTypeFitWidth,
        EnumRWDocZoomTypeFitPage
    }
}
