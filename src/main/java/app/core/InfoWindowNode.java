package app.core;

/**
 * Container node that can be opened or closed and has a placement.
 */
public interface InfoWindowNode extends NodeContainer {
    public void setOpen(boolean open);
    public boolean isOpen();
    /**
     * Placement is read back as an int code but set by a string name.
     */
    public int getPlacementCode();
    public void setSelection(String placement);
    public String getInfoText();
}
