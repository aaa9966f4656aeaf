package app.core;

/**
 * Container node that can be opened or closed and has a placement.
 */
public interface InfoWindowNode extends NodeContainer {
    public void setOpen(boolean open);
    public boolean isOpen();
    public int getPlacementCode();
    /**
     * Selects a panel by key; getInfoText reads the selected key back.
     */
    public void setSelection(String panelKey);
    public String getInfoText();
    public boolean isSizedToContent();
}
