/*
 * A label node adding a title, a layout XML string, ready and collapsed states, and setters for a
 * flag and enabled.
 */
package app.core;

public interface TitledNode extends LabelNode {
    public void setFlag(boolean flag);
    public boolean isReady();
    public void setEnabled(boolean enabled);
    public String getLayoutXml();
    public String getTitle();
    public boolean isCollapsed();
}
