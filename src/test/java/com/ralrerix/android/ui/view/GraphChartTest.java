package com.ralrerix.android.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import app.core.NodeContainer;
import app.core.NodeProperties;
import app.report.PromptFactory;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.network.HttpBinaryRequestTransport;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.DocumentViewerActivityTest;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.GraphViewerController;
import com.ralrerix.android.ui.controller.ViewerControllerFactory;
import com.ralrerix.android.ui.controller.ViewerControllerType;
import com.ralrerix.android.ui.controller.VisualizationController;
import executor.BackgroundExecutor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A graph of a document as the viewer shows it: its controller asks the server for the graph, and
 *  the answer (formats, units of drawing instructions) is read and drawn by the graph view. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GraphChartTest.App.class)
public class GraphChartTest {
    private static final String FORMATS = "\"FormatList\":["
            + "{\"FormatType\":2,\"FillType\":0,\"Alpha\":255,\"SimpleColor\":{\"R\":200,\"G\":40,\"B\":0}},"
            + "{\"FormatType\":3,\"Alignment\":0,\"Alpha\":255,\"Color\":{\"R\":0,\"G\":0,\"B\":255},\"Size\":12},"
            + "{\"FormatType\":1,\"Style\":0,\"Alpha\":255,\"Thickness\":2,\"Color\":{\"R\":0,\"G\":0,\"B\":0}}]";

    /** The app, with its requests to the engine kept for the test to answer. */
    public static class App extends MstrApplication {
        Transport transport;
        @Override
        public HttpBinaryRequestTransport getHttpTransport() {
            return transport != null ? transport : super.getHttpTransport();
        }
    }
    static class Transport extends HttpBinaryRequestTransport {
        final BlockingQueue<String> sent = new LinkedBlockingQueue<>();
        Transport(MstrApplication app) { super(app); }
        @Override
        public void serverRequest(String module, String requestId, String json, String cb, String cancel, Object surface) {
            sent.add(json);
        }
        /** Waits for the next request, checks its task and hands the given reply to the engine's answer path. */
        JSONObject answer(String taskId, String reply) throws Exception {
            JSONObject params = new JSONObject(sent.poll(10, TimeUnit.SECONDS)).getJSONObject("params");
            assertEquals(taskId, params.getString("taskId"));
            returnResponse(reply, true, "", params.getString("requestID"));
            return params;
        }
    }

    /** Records what the graph view puts on the canvas. */
    static class RecordingCanvas extends Canvas {
        final List<String> ops = new ArrayList<>();
        @Override
        public void drawPath(Path path, Paint paint) {
            RectF r = new RectF();
            path.computeBounds(r, true);
            ops.add((paint.getStyle() == Paint.Style.STROKE ? "line " + paint.getStrokeWidth() + " " : "fill ")
                    + r.toShortString() + " #" + Integer.toHexString(paint.getColor()));
        }
        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            ops.add("text " + text + " size " + paint.getTextSize() + " #" + Integer.toHexString(paint.getColor()));
        }
    }

    private GraphViewerController graph;
    private Transport transport;

    /** Builds a document graph's viewer as the document viewer does, answers its requests (the graph is
     *  asked for at the size of its frame) and draws it. */
    private RecordingCanvas open(String json) throws Exception {
        DocumentViewerActivityTest.awaitStores();
        transport = ((App) RuntimeEnvironment.getApplication()).transport = new Transport(MstrApplication.getInstance());
        NodeProperties document = PromptFactory.getInstance().createPrompt(new JSONObject(
                "{'oid':'D1','n':'Sales','currlaykey':'K1','defn':{'layouts':[{'k':'K1','units':{'S1':{'t':4,'fmts':{}},'G1':{'t':115,'qsm':2,"
                + "'fmts':{'width':'200px','height':'120px'}}}}]},'data':{'layouts':[{'k':'K1','loaded':true,"
                + "'sections':[{'k':'S1','objects':[{'k':'G1'}]}]}]}}"));
        Commander commander = new Commander();
        commander.setActivity(Robolectric.buildActivity(DocumentViewerActivity.class).setup().get());
        VisualizationController viewer = (VisualizationController) ViewerControllerFactory.create(
                ViewerControllerType.ViewerControllerTemplateType, commander,
                ((NodeContainer) document.getData().getSectionByName("K1").getChildUnits().get(0)).getChildAt(0));
        viewer.applyLayout();
        viewer.getLegacyDelegate().createContentView();
        graph = viewer.getLegacyDelegate().getGridPanel();
        BackgroundExecutor.execute(viewer::onLoadModel);
        transport.answer("checkRWGraphBackgroundTransparent", "{\"transparent\":\"0\"}");
        JSONObject request = transport.answer("getRWGraphImage", json);
        assertEquals("G1 200x120", request.getString("nodeKey") + " " + request.getInt("width") + "x" + request.getInt("height"));
        for (int i = 0; i < 800 && !graph.isViewerReady(); i++) Thread.sleep(25);
        assertTrue(graph.isViewerReady());
        RecordingCanvas canvas = new RecordingCanvas();
        graph.getGraphView().draw(canvas);
        return canvas;
    }

    @Test
    public void barChartFromTheServerIsDrawnAsBarLabelAndAxis() throws Exception {
        RecordingCanvas canvas = open("{\"graphType\":1,\"GW\":200,\"GH\":120," + FORMATS + ",\"UnitList\":[{\"IsAnimated\":0,"
                + "\"InstructionList\":[{\"Ins\":101},{\"Ins\":121,\"X\":20,\"Y\":40,\"W\":30,\"H\":60},{\"Ins\":501,\"Format\":0,\"DarkerFactor\":1},"
                + "{\"Ins\":701,\"Format\":1,\"StartPoint\":{\"X\":20,\"Y\":115},\"Text\":\"Northeast\"},"
                + "{\"Ins\":101},{\"Ins\":111,\"X\":10,\"Y\":100},{\"Ins\":112,\"X\":190,\"Y\":100},{\"Ins\":601,\"Format\":2}]}]}");
        assertEquals("[fill [20.0,40.0][50.0,100.0] #ffc82800, text Northeast size 12.0 #ff0000ff, "
                + "line 2.0 [10.0,100.0][190.0,100.0] #ff000000]", canvas.ops.toString());
    }

    @Test
    public void tappedAreaComesBackAsTheGraphsSelection() throws Exception {
        open("{\"GW\":200,\"GH\":120," + FORMATS + ",\"UnitList\":[]}");
        graph.selectAtPoint(30, 60, true);
        JSONObject tap = transport.answer("handleUserSingleTap",
                "{\"Areas\":[{\"OID\":1,\"Shape\":7,\"Coords\":[20,40,50,100],\"Selectable\":-1,\"SC\":\"ff8000\"}],\"tks\":\"W5\"}");
        assertEquals("G1 30,60", tap.getString("nodekey") + " " + tap.getInt("x") + "," + tap.getInt("y"));
        Shape shape = graph.getSelectionsCopy().get(0);
        assertEquals("7 [20.0, 40.0, 50.0, 100.0] true", shape.getType() + " " + shape.getPoints() + " " + shape.isSelected());
    }

    @Test
    public void animatedBarIsBlendedByProgressAndNotDrawnBeforeItStarts() throws Exception {
        // Before the animation starts the view says so instead of drawing the bar.
        RecordingCanvas canvas = open("{\"GW\":200,\"GH\":120," + FORMATS + ",\"UnitList\":[{\"IsAnimated\":1,"
                + "\"InstructionList\":[{\"Ins\":101},{\"Ins\":121,\"X\":[20,20],\"Y\":[100,40],\"W\":[30,30],\"H\":[0,60]},"
                + "{\"Ins\":501,\"Format\":0,\"DarkerFactor\":1}]}]}");
        assertEquals("[text Animation not started! size 15.0 #ff808080]", canvas.ops.toString());
        // Halfway the bar has grown from the axis to half its height.
        graph.getRenderState().setProgress(0.5);
        canvas = new RecordingCanvas();
        graph.getRenderState().draw(canvas);
        assertEquals("[fill [20.0,70.0][50.0,100.0] #ffc82800]", canvas.ops.toString());
    }
}
