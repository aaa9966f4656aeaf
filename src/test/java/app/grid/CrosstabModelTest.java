package app.grid;

import app.core.NodeContainer;
import app.core.NodeProperties;
import app.report.PromptFactory;
import app.report.XtabVisualization;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.GridController;
import com.ralrerix.android.ui.controller.ViewerControllerFactory;
import com.ralrerix.android.ui.controller.ViewerControllerType;
import com.ralrerix.android.ui.controller.VisualizationController;
import java.util.ArrayList;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrosstabModelTest {
    private static final String DOC = "{'oid':'D1','n':'Sales','currlaykey':'K1',"
            + "'defn':{'layouts':[{'k':'K1','units':{'S1':{'t':4},'K13':{'t':115,'qsm':1}}}]},"
            + "'data':{'layouts':[{'k':'K1','loaded':true,'sections':[{'k':'S1','objects':[{'k':'K13',"
            + "'css':[{'n':'hdr'},{'n':'val'}],"
            + "'ghs':{'rhs':{'cws':[{'w':'80px'},{'w':'80px'}],'items':[{'items':[{'ui':0,'idx':0}]},{'items':[{'ui':0,'idx':1}]}]},"
            + "'chs':{'cws':[{'w':'60px'},{'w':'60px'}],'items':[{'items':[{'ui':0,'idx':0,'cs':2}]},"
            + "{'items':[{'ui':1,'idx':0},{'ui':1,'idx':1}]}]}},"
            + "'gts':{'row':[{'n':'Region','id':'R','fs':[{'id':'RF'}],'es':[{'n':'Northeast'},{'n':'South'}]}],"
            + "'col':[{'n':'Year','id':'Y','fs':[{'id':'YF'}],'es':[{'n':'2025'}]},{'n':'Metrics','id':'M','fs':[],'es':[{'n':'Revenue'},{'n':'Profit'}]}]},"
            + "'gvs':{'cws':[{'w':'60px'},{'w':'60px'}],'items':[{'items':[{'v':'1,204,300','cni':1},{'v':'210,900','cni':1}]},"
            + "{'items':[{'v':'986,150','cni':1},{'v':'170,420','cni':1}]}]}}]}],"
            + "'xtabStyles':{'K13':{'hdr':{'FormattingFont':{'Bold':true}}}}}]}}";

    @Test
    public void explore() throws Exception {
        NodeProperties document = PromptFactory.getInstance().createPrompt(new JSONObject(DOC));
        NodeContainer section = (NodeContainer) document.getData().getSectionByName("K1").getChildUnits().get(0);
        XtabVisualization xtab = (XtabVisualization) section.getChildAt(0);
        Commander commander = new Commander();
        commander.setActivity(Robolectric.buildActivity(DocumentViewerActivity.class).get());
        VisualizationController viewer = (VisualizationController) ViewerControllerFactory.create(
                ViewerControllerType.ViewerControllerTemplateType, commander, xtab);
        GridController grid = viewer.getLegacyDelegate().getGraphPanel();
        GridRowModel model = new GridRowModel(xtab, grid);
        System.out.println("frozenRows=" + model.getFrozenRowCount() + " frozenCols=" + model.getFrozenColumnCount()
                + " total=" + model.getTotalColumnCount() + " limit=" + model.getRowLimit()
                + " lockedRows=" + model.lockedRows + " lockedCols=" + model.lockedColumns);
        boolean more = model.close();
        while (more) {
            ArrayList<CellData> row = model.nextRow();
            StringBuilder sb = new StringBuilder();
            for (CellData c : row) sb.append("[k").append(c.kind).append(" r").append(c.row).append(" c").append(c.column)
                    .append(" cs").append(c.columnSpan).append(" '").append(c.rawText).append("' b=").append(c.decoration.bold).append("] ");
            System.out.println(sb);
            more = model.moveToNextRow();
        }
    }
}
