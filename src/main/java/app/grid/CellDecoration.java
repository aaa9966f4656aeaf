/*
 * Value object of per-cell style numbers and flags, copied with clone before any per-cell change.
 * super.clone copies every field shallowly, which would leave the three four-slot arrays shared.
 * clone therefore gives each array its own copy. fontFamily can stay shared because Strings are
 * immutable.
 */
package app.grid;

/**
 * The format of a grid cell: fill, frame, font, borders, paddings, alignment and rotation, as
 * GridRowModel reads them from the report's format table. Formats are shared between cells; a
 * cell that changes its format works on a clone.
 */
public class CellDecoration implements Cloneable {
    // fill: type 0 solid, 1 transparent, 2 gradient
    public int fillType;
    public int fillColor;
    /**
     * Alpha starts at 1, fully opaque, while every color field starts at 0.
     */
    public float alpha = 1f;
    public int gradientColor;
    public int gradientAngle;
    public int gradientOffsetX;
    public int gradientOffsetY;

    public int frameColor;
    public int frameWidth;
    public int frameStyle;
    public int frameMode;

    public int fontColor;
    public int fontSize;
    public boolean bold;
    public boolean italic;
    public boolean underline;
    public boolean strikethrough;
    public String fontFamily;

    // left, top, right, bottom
    public int[] borderStyles = new int[4];
    /**
     * Each array is indexed 0 left, 1 top, 2 right, 3 bottom, like borderStyles.
     */
    public int[] borderColors = new int[4];
    public int[] paddings = new int[4];

    public boolean textWrap;
    // 0 left/top, 1 center, 2 right/bottom
    public int horizontalAlign;
    public int verticalAlign;
    // 0 none, 1 and 2 the two quarter turns
    public int rotation;
    // reach of an html background highlight: 2 pads the whole cell text, others drop the padding
    public int highlightScope;

    /**
     * Copies the arrays too, so that changing the clone leaves the shared format as it is.
     */
    @Override
    public CellDecoration clone() {
        try {
            CellDecoration copy = (CellDecoration) super.clone();
            copy.borderStyles = borderStyles.clone();
            copy.borderColors = borderColors.clone();
            copy.paddings = paddings.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this cannot happen; the AssertionError marks that
            // case as impossible.
            throw new AssertionError(e);
        }
    }
}
