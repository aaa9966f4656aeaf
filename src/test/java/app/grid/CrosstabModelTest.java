/*
 * Builds a document holding one crosstab from JSON and creates the grid's viewer controller
 * through the factory. Both then go into a GridRowModel, whose rows are flattened to short strings
 * so the whole layout can be compared in one assertion. open() sets the shared grid and viewer
 * fields, so it must run before any model is built. The second test changes that same grid object
 * with load and loadStyles, which is why each test opens its own document.
 */
package app.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core.NodeContainer;
import app.core.NodeProperties;
import app.report.PromptFactory;
import app.report.XtabVisualization;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.ViewerControllerFactory;
import com.ralrerix.android.ui.controller.ViewerControllerType;
import com.ralrerix.android.ui.controller.VisualizationController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A crosstab of a document, read as the viewer reads it: the document model holds the grid's
 * headers, totals and values, and the grid controller lays them out row by row.
 */
@RunWith(RobolectricTestRunner.class)
public class CrosstabModelTest {
    // Region on rows; Year over the two metrics on columns, so "2025" spans both metric columns.
    private static final String GRID = "{'k':'K13','css':[{'n':'hdr'},{'n':'val'}],"
            + "'ghs':{'rhs':{'lock':true,'cws':[{'w':'80px'},{'w':'80px'}],"
            + "'items':[{'items':[{'ui':0,'idx':0}]},{'items':[{'ui':0,'idx':1}]}]},"
            + "'chs':{'cws':[{'w':'60px'},{'w':'60px'}],'items':[{'items':[{'ui':0,'idx':0,'cs':2}]},"
            + "{'items':[{'ui':1,'idx':0},{'ui':1,'idx':1}]}]}},"
            + "'gts':{'row':[{'n':'Region','id':'R','fs':[{'id':'RF'}],'es':[{'n':'Northeast'},{'n':'South'}]}],"
            + "'col':[{'n':'Year','id':'Y','fs':[{'id':'YF'}],'es':[{'n':'2025'}]},"
            + "{'n':'Metrics','id':'M','fs':[],'es':[{'n':'Revenue'},{'n':'Profit'}]}]},"
            + "'gvs':{'cws':[{'w':'60px'},{'w':'60px'}],'items':[{'items':[{'v':'1,204,300','cni':1},{'v':'210,900','cni':1}]},"
            + "{'items':[{'v':'986,150','cni':1},{'v':'170,420','cni':1}]}]}}";

    /**
     * Both are set by open(): the grid is child 0 of the first unit in the loaded layout, and the
     * viewer is built for that grid.
     */
    private XtabVisualization grid;
    private VisualizationController viewer;

    /** Opens the document and builds the grid's viewer as the document viewer does. */
    private void open() throws Exception {
        NodeProperties document = PromptFactory.getInstance().createPrompt(new JSONObject(
                "{'oid':'D1','n':'Sales','currlaykey':'K1',"
                + "'defn':{'layouts':[{'k':'K1','units':{'S1':{'t':4,'fmts':{}},'K13':{'t':115,'qsm':1}}}]},"
                + "'data':{'layouts':[{'k':'K1','loaded':true,'sections':[{'k':'S1','objects':[" + GRID + "]}],"
                + "'xtabStyles':{'K13':{'hdr':{'FormattingFont':{'Bold':true}}}}}]}}"));
        // The section is looked up by the layout key K1, and its first child unit is the container
        // that holds the crosstab as child 0.
        NodeContainer section = (NodeContainer) document.getData().getSectionByName("K1").getChildUnits().get(0);
        grid = (XtabVisualization) section.getChildAt(0);
        Commander commander = new Commander();
        // The controller needs a Commander bound to an activity. Robolectric's
        // buildActivity(...).get() supplies one without running its lifecycle.
        commander.setActivity(Robolectric.buildActivity(DocumentViewerActivity.class).get());
        viewer = (VisualizationController) ViewerControllerFactory.create(
                ViewerControllerType.ViewerControllerTemplateType, commander, grid);
    }

    /** The model's rows as text: "text@column*span", "!" for bold. */
    private List<String> layout(GridRowModel model) {
        List<String> rows = new ArrayList<>();
        // The loop starts from close()'s answer and advances with moveToNextRow() until that
        // returns false, so a model with no rows gives an empty list. nextRow() supplies the
        // current row's cells.
        for (boolean more = model.close(); more; more = model.moveToNextRow()) {
            StringBuilder row = new StringBuilder();
            for (CellData cell : model.nextRow())
                row.append(cell.rawText).append(cell.decoration.bold ? "!" : "").append('@').append(cell.column)
                        .append(cell.columnSpan > 1 ? "*" + cell.columnSpan : "").append(' ');
            rows.add(row.toString().trim());
        }
        return rows;
    }

    @Test
    public void gridComesOutAsHeaderRowsAndDataRows() throws Exception {
        open();
        GridRowModel model = new GridRowModel(grid, viewer.getLegacyDelegate().getGridPanel());

        // The two column-header rows come first: Year above Metrics, with 2025 spanning columns 1
        // and 2 from its cs of 2. Header cells carry the bold of the hdr style, and value cells,
        // marked cni 1, do not.
        assertEquals(Arrays.asList(
                "Year!@0 2025!@1*2",
                "Region!@0 Revenue!@1 Profit!@2",
                "Northeast!@0 1,204,300@1 210,900@2",
                "South!@0 986,150@1 170,420@2"), layout(model));
        // Two header rows and one row-header column are frozen. The total of 3 is that column plus
        // the two metric columns.
        assertEquals(2, model.getFrozenRowCount());
        assertEquals(1, model.getFrozenColumnCount());
        assertEquals(3, model.getTotalColumnCount());
        // Only the row headers are locked: the frozen columns stay, the header rows scroll.
        assertTrue(model.lockedColumns);
        assertFalse(model.lockedRows);
    }

    @Test
    public void reloadReplacesRowsAndStylesAndAnErrorAnswerLeavesNoGrid() throws Exception {
        open();
        // The model reloaded with a new layout and new styles, which replace the earlier ones.
        grid.load(new JSONObject(GRID.replace("Northeast", "West").replace("'lock':true,", "")));
        // The new style set replaces the old one, so format index 1, the val entry, is now italic
        // and the hdr bold is gone.
        grid.loadStyles(new JSONObject("{'K13':{'val':{'FormattingFont':{'Italic':true}}}}"));
        GridRowModel model = new GridRowModel(grid, viewer.getLegacyDelegate().getGridPanel());

        // Row index 2 is the first data row, after the two header rows. West carries no "!"
        // because the replacing styles have no hdr entry.
        assertEquals("West@0 1,204,300@1 210,900@2", layout(model).get(2));
        assertTrue(model.formats.get(1).italic);
        assertFalse(model.lockedColumns);

        // A reply carrying only an "eg" message and no grid parts leaves a model that reports
        // itself invalid.
        grid.load(new JSONObject("{'k':'K13','eg':'The report returned no data.'}"));
        assertFalse(new GridRowModel(grid, viewer.getLegacyDelegate().getGridPanel()).isValid());
    }
}
