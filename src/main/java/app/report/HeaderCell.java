/*
 * Holds the layout of one header cell, read from a JSON object by fromJson, with short keys mapped
 * onto fields and defaults chosen for absent keys. Parsing fills every field in one pass whose
 * order matters, since two defaults copy fields that were read earlier. The getters only expose
 * the stored values, and their names do not follow the JSON keys, so the key each one returns is
 * noted beside it.
 */
package app.report;

import java.io.Serializable;

import org.json.JSONObject;

public class HeaderCell implements Serializable {
    private int index;
    private int unitIndex;
    private int templateUnitIndex;

    private int colNodeIndex;

    private int colSpan;

    private int rowSpan;

    /**
     * The raw row span; defaults to the row span.
     */
    private int rowSpanRaw;

    private int rowSpanSize;

    private int outlinePos;

    private int fieldIndex;

    /**
     * -1 means no "pi" object was given. Unlike Cell, "ri" and "ci" sit directly under "pi".
     */
    private int parentRow = -1;

    private int parentCol = -1;

    private int depth;

    private int state;

    private int mixType;

    private int aggType;

    private int modifier;

    private int tsType;

    private boolean replaceByThreshold;
    public FlagSet offset;


    /**
     * A null object yields a HeaderCell with only the field initialisers applied. offset is
     * then null.
     */
    static HeaderCell fromJson(JSONObject jsonObject) {
        HeaderCell item = new HeaderCell();
        item.parseFields(jsonObject);
        return item;
    }

    private void parseFields(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        this.index = jsonObject.optInt("idx");
        this.templateUnitIndex = jsonObject.optInt("tui");
        this.unitIndex = jsonObject.optInt("ui");
        // Spans default to 1, not 0, so a cell always covers at least itself.
        this.colSpan = jsonObject.optInt("cs", 1);
        this.rowSpan = jsonObject.optInt("rs", 1);
        // This must run after rowSpan is parsed, because the absent-key default is the row span
        // just read.
        this.rowSpanRaw = jsonObject.optInt("rrs", rowSpan);
        this.colNodeIndex = jsonObject.optInt("cni");

        // Both parents stay -1 when "pi" is absent; each one also stays -1 when its own key is
        // missing.
        if (jsonObject.has("pi")) {
            JSONObject piInfo = jsonObject.optJSONObject("pi");
            this.parentRow = piInfo.optInt("ri", -1);
            this.parentCol = piInfo.optInt("ci", -1);
        }
        this.state = jsonObject.optInt("stt");
        this.depth = jsonObject.optInt("dpt");
        this.outlinePos = jsonObject.optInt("o");
        // This depends on outlinePos having been read on the line above. Reordering would default
        // it to 0.
        this.rowSpanSize = jsonObject.optInt("rss", this.outlinePos);
        this.fieldIndex = jsonObject.optInt("fi");
        this.aggType = jsonObject.optInt("at");
        // Missing "mix" gives -1 here, whereas Cell defaults it to 0.
        this.mixType = jsonObject.optInt("mix", -1);
        this.modifier = jsonObject.optInt("mdf");
        this.tsType = jsonObject.optInt("ts");
        this.replaceByThreshold = jsonObject.optBoolean("replaceByThreshold", false);
        // A missing "omp" still creates a FlagSet, built from 0.
        this.offset = new FlagSet(jsonObject.optInt("omp"));

    }

    /**
     * Returns "ui", 0 when absent.
     */
    public int getGridIndex() {
        return unitIndex;
    }

    /**
     * Returns "o".
     */
    public int getColumnDepth() {
        return outlinePos;
    }

    /**
     * Returns "ci" under "pi", -1 without it.
     */
    public int getParentIndex() {
        return parentCol;
    }

    /**
     * Returns "mix", -1 when absent.
     */
    public int getPrimaryIndex() {
        return mixType;
    }

    /**
     * Returns "at".
     */
    public int getFlags() {
        return aggType;
    }

    public int getParentRow() {
        return parentRow;
    }

    public boolean isWrapped() {
        return replaceByThreshold;
    }

    /**
     * Returns "rrs"; for example {"rs":4} alone gives 4, and an empty object gives 1.
     */
    public int getSecondaryIndex() {
        return rowSpanRaw;
    }

    public int getType() {
        return tsType;
    }

    /**
     * Returns "cni".
     */
    public int getFormatIndex() {
        return colNodeIndex;
    }

    public int getColumnSpan() {
        return colSpan;
    }

    /**
     * Only exactly 1 counts.
     */
    public boolean isDirty() {
        return modifier == 1;
    }

    /**
     * Returns "dpt".
     */
    public int getDptType() {
        return depth;
    }

    public int getElementIndex() {
        return index;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    /**
     * Returns "rss", falling back to "o": {"o":3} alone gives 3.
     */
    public int getRowDepth() {
        return rowSpanSize;
    }

    /**
     * Returns "fi".
     */
    public int getFolderIndex() {
        return fieldIndex;
    }

    /**
     * Returns "stt".
     */
    public int getMergeFlag() {
        return state;
    }

    /**
     * Returns "tui".
     */
    public int getValueIndex() {
        return templateUnitIndex;
    }
}
