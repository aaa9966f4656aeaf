/*
 * Lists marker icon shapes, pairing each with a fixed integer code.
 */
package app.heatmap;

public enum MarkerIcon {
        NONE(0),
        PIN(1),
        SQUARE(2),
        DIAMOND(3),
        IMAGE(4),
        CIRCLE(5);
         private int value;

        MarkerIcon(int value){
                this.value = value;
        }
}
