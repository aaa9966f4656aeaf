/*
 * Holds a document's data layouts as DocumentChapter nodes read from a "layouts" JSON array, plus
 * the strings listed under "elems". parseJson builds the layouts fresh, while updateFromJson
 * matches incoming entries by their "k" key and refreshes existing chapters in place. Each new
 * chapter receives the page set and document given to setViewSet and setDocument, so both setters
 * must run before any parse.
 */
package app.report;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.DocumentPage;
import app.core.NodeProperties;
import app.core.SectionHolder;
import app.core.SectionNode;

class DataSection implements SectionHolder {
    private List<SectionNode> layouts;
    private List<String> elements;
    private DocumentPage viewSet;
    private NodeProperties document;

    @Override
    public List<SectionNode> getSections() {
        return layouts;
    }

    /**
     * Linear search by key in list order; returns null when nothing was parsed yet or no key
     * matches, which parseLayouts takes as the signal to create a new chapter.
     */
    @Override
    public SectionNode getSectionByName(String name) {
        if (this.layouts != null) {
            for (SectionNode section : this.layouts) {
                if (section.getKey().equals(name))
                    return section;
            }
        }
        return null;
    }

    /**
     * Only in update mode is an entry with a known "k" refreshed in place; otherwise a new chapter
     * is appended, so a first parse appends entries even when they repeat a key. The cast holds
     * because this method is the only place sections are added.
     */
    void parseLayouts(JSONObject obj, boolean isUpdate) {
        JSONArray array = obj.optJSONArray("layouts");

        if (this.layouts == null) {
            this.layouts = new ArrayList<>();
        }

        if (array != null && array.length() > 0) {
            for (int i=0; i<array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                DocumentChapter section = (DocumentChapter)getSectionByName(json.optString("k"));

                if (!isUpdate || section == null) {
                    section = new DocumentChapter();
                    section.setDocument(viewSet);
                    section.setContext(document);
                    layouts.add(section);
                    section.load(json);
                } else
                    section.refreshFromJson(json);
            }
        }

        array = obj.optJSONArray("elems");
        // Replaced on every parse rather than merged, so an update without "elems" leaves an empty
        // list.
        this.elements = new ArrayList<>();

        if (array != null) {
            for (int i=0; i<array.length(); i++) {
                elements.add(array.optString(i));
            }
        }
    }

    void setViewSet(DocumentPage info) {
        this.viewSet = info;
    }

    void setDocument(NodeProperties doc) {
        document = doc;
    }

    void parseJson(JSONObject obj) {
        parseLayouts(obj, false);
    }

    /**
     * Does nothing until setDocument has run, and does nothing for null input.
     */
    public void updateFromJson(JSONObject obj) {
        if (this.document == null || obj == null)
            return;

        parseLayouts(obj, true);
    }
}
