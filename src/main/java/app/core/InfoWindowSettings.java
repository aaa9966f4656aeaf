/*
 * Settings for an info window element, built on LabelNode: anchor, opacity, scale, offset,
 * placement, position, mode and several behaviour flags. Placement, position and mode are nested
 * enums that map stable integer codes to constants through getCode and fromCode. getPlacementValue
 * returns a raw int next to the typed getPlacement.
 */
package app.core;

public interface InfoWindowSettings extends LabelNode {
    public boolean isAutoPlacement();
    public boolean isFixed();
    public String getAnchor();
    public PositionType getPosition();
    public boolean isVisibleWindow();
    public WindowMode getMode();
    public float getOpacity();
    public String getName();
    public int getPlacementValue();
    public void setSelection(String panelKey);
    public boolean isPinned();
    public boolean isMovable();
    public int getOffset();
    public float getScale();
    public PlacementType getPlacement();
    public boolean allowsRepeatedPopup();
    public boolean hasHeaderOffset();
    public boolean isEmbedded();
    
    /**
     * Codes run 1 to 6 in declaration order, so each code is one more than the ordinal. Stored or
     * sent values should go through getCode, not ordinal().
     */
    public enum PlacementType {
        EnumRWInfoWindowPlacementAuto(1),
        EnumRWInfoWindowPlacementFixed(2),
        EnumRWInfoWindowPlacementTop(3),
        EnumRWInfoWindowPlacementBottom(4),
        EnumRWInfoWindowPlacementLeft(5),
        EnumRWInfoWindowPlacementRight(6);
        /**
         * Set once in the constructor; fromCode returns the first match, so codes must stay
         * unique.
         */
        private int code;
        private PlacementType(int code) {
            this.code = code;
        }
        public int getCode() {
            return code;
        }
        /**
         * Scans values() in order and returns the first constant whose code matches, or null if
         * none does. For example, fromCode(4) gives EnumRWInfoWindowPlacementBottom, while
         * fromCode(0) or fromCode(7) gives null, which callers must handle.
         */
        public static PlacementType fromCode(int code) {
            PlacementType[] opts = values();
            for (int i = 0; opts != null && i < opts.length; i++) {
                PlacementType opt = opts[i];
                if (opt.getCode() == code) {
                    return opt;
                }
            }
            return null;
        }
    }
    /**
     * Uses the same code scheme with codes 1 to 4: fromCode(3) returns
     * EnumRWInfoWindowPositionLeft, and any code outside 1 to 4 returns null.
     */
    public enum PositionType {
        EnumRWInfoWindowPositionTop(1),
        EnumRWInfoWindowPositionBottom(2),
        EnumRWInfoWindowPositionLeft(3),
        EnumRWInfoWindowPositionRight(4);
        private int code;
        private PositionType(int code) {
            this.code = code;
        }
        public int getCode() {
            return code;
        }
        public static PositionType fromCode(int code) {
            PositionType[] opts = values();
            for (int i = 0; opts != null && i < opts.length; i++) {
                PositionType opt = opts[i];
                if (opt.getCode() == code) {
                    return opt;
                }
            }
            return null;
        }
    }
    /**
     * Mode codes 1 to 4, found by the same scan: fromCode(2) gives EnumRWInfoWindowModeFlipUp, and
     * an unknown code gives null.
     */
    public enum WindowMode {
        EnumRWInfoWindowModeDefault(1),
        EnumRWInfoWindowModeFlipUp(2),
        EnumRWInfoWindowModePopup(3),
        EnumRWInfoWindowModeSlide(4);
        private int code;
        private WindowMode(int code) {
            this.code = code;
        }
        public int getCode() {
            return code;
        }
        public static WindowMode fromCode(int code) {
            WindowMode[] opts = values();
            for (int i = 0; opts != null && i < opts.length; i++) {
                WindowMode opt = opts[i];
                if (opt.getCode() == code) {
                    return opt;
                }
            }
            return null;
        }
    }
}
