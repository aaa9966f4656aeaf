/*
 * Lists overlay kinds with integer codes.
 */
package app.heatmap;

public enum OverlayType{
    NONE(0),
    MARKER(1),
    BUBBLE(2),
    AREA(3),
    DENSITY(4),
    PATH(5);
    private int value;
   OverlayType(int value){
        this.value = value;
    }
    /**
     * Scans every constant for a matching code; an unknown code such as 6 or -1 yields null.
     */
    public static OverlayType fromValue(int value){
        OverlayType[] glowTypes = OverlayType.values();
        for(OverlayType type : glowTypes){
            if(type.getValue() == value){
                return type;
            }
        }
        return null;
    }
    public int getValue(){return value;}

}
