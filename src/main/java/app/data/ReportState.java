/*
 * Refreshes parts of a report held by a NodeProperties document. Each method walks the document's
 * data down to sections, units and child nodes, stopping quietly at any null link. Only ChartNode
 * children are refreshed, through refreshChart. Sections themselves are refreshed only in
 * collapseOthers.
 */
package app.data;

import app.core.ChartNode;
import app.core.InfoWindowNode;
import app.core.NodeContainer;
import app.core.NodeProperties;
import app.core.PageNode;
import app.core.ReportNode;
import app.core.SectionNode;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReportState {
    private NodeProperties document;

    public ReportState(NodeProperties document) {
        this.document = document;
    }

    /**
     * Refreshes every section except the one whose key equals the document's key name, and skips
     * sections whose style is italic.
     */
    public void collapseOthers() {
        if (this.document != null) {
            List<SectionNode> sections = null;
            if (this.document.getData() != null) {
                sections = this.document.getData().getSections();
            }
            String key = this.document.getKeyName();
            for (int i = 0; sections != null && i < sections.size(); i++) {
                SectionNode section = sections.get(i);
                // Each section's style must be a PageNode. Any other style type throws
                // ClassCastException here.
                PageNode sectionStyle = (PageNode) section.getStyle();
                if (!section.getKey().equals(key) && !sectionStyle.isItalic()) {
                    section.refresh();
                }
            }
        }
    }

    public void refreshAllInputs() {
        List<SectionNode> sections = null;
        if (this.document != null && this.document.getData() != null) {
            sections = this.document.getData().getSections();
        }
        for (int i = 0; sections != null && i < sections.size(); i++) {
            SectionNode section = sections.get(i);
            refreshInputs(section);
        }
    }

    /**
     * Walks every unit in the section's units map and refreshes its chart children.
     */
    public void refreshInputs(SectionNode section) {
        if (section != null && section.getUnitsMap() != null) {
            Map<String, InfoWindowNode> inputsMap = section.getUnitsMap();
            Iterator<Map.Entry<String, InfoWindowNode>> it = inputsMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, InfoWindowNode> pair = it.next();
                InfoWindowNode infoWindow = pair.getValue();
                String infoName = infoWindow.getInfoText();
                List<ReportNode> children = infoWindow.getChildren();
                for (int i = 0; children != null && i < children.size(); i++) {
                    ReportNode child = children.get(i);
                    // Charts whose key equals the window's info text are skipped, and children
                    // that are not charts are ignored.
                    if (!child.getKey().equals(infoName) && (child instanceof ChartNode)) {
                        ((ChartNode) child).refreshChart();
                    }
                }
            }
        }
    }

    /**
     * Refreshes at most one chart, found by section name, then unit name at the given level, then
     * child name. A miss at any step does nothing.
     */
    public void refreshInput(String sectionKey, String unitKey, String nodeKey, int level) {
        SectionNode sectionNode = null;
        if (this.document != null && this.document.getData() != null) {
            sectionNode = this.document.getData().getSectionByName(sectionKey);
        }
        if (sectionNode != null) {
            NodeContainer unit = sectionNode.getUnitByName(unitKey, level);
            if (unit != null) {
                ReportNode node = unit.getChildByName(nodeKey);
                if (node != null && (node instanceof ChartNode)) {
                    ((ChartNode) node).refreshChart();
                }
            }
        }
    }
}
