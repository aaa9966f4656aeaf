package com.ralrerix.android.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.ralrerix.android.ui.controller.GraphViewerController;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A graph in the reader's JSON (formats, units of drawing instructions) is parsed into the
 * controller's render state and drawn by the graph view: bar rectangles, labels and axis lines.
 */
@RunWith(RobolectricTestRunner.class)
public class GraphChartTest {

    private static final String FORMATS = "\"FormatList\":["
            + "{\"FormatType\":2,\"FillType\":0,\"Alpha\":255,\"SimpleColor\":{\"R\":200,\"G\":40,\"B\":0}},"
            + "{\"FormatType\":3,\"Alignment\":0,\"Alpha\":255,\"Color\":{\"R\":0,\"G\":0,\"B\":255},\"Size\":12},"
            + "{\"FormatType\":1,\"Style\":0,\"Alpha\":255,\"Thickness\":2,\"Color\":{\"R\":0,\"G\":0,\"B\":0}}]";

    /** Records what the renderer puts on the canvas. */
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
            ops.add("text " + text + " at " + x + "," + y + " size " + paint.getTextSize()
                    + " #" + Integer.toHexString(paint.getColor()));
        }
    }

    /**
     * The document controller needs a whole document; the reader and the view use only its render
     * state, which the controller's constructor sets to a new renderer.
     */
    private static GraphViewerController controllerWithRenderer() throws Exception {
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) f.get(null);
        GraphViewerController c = (GraphViewerController) unsafe.allocateInstance(GraphViewerController.class);
        Field rs = GraphViewerController.class.getDeclaredField("renderState");
        rs.setAccessible(true);
        GraphRenderer renderer = new GraphRenderer();
        renderer.setController(c);
        rs.set(c, renderer);
        return c;
    }

    private static RecordingCanvas parseAndDraw(GraphViewerController c, String json) throws Exception {
        new GraphJsonReader(new ByteArrayInputStream(json.getBytes("UTF-8")), c).parse();
        RecordingCanvas canvas = new RecordingCanvas();
        new GraphTextViewer(RuntimeEnvironment.getApplication(), c).draw(canvas);
        return canvas;
    }

    @Test
    public void barChartIsReadAndDrawnAsBarLabelAndAxis() throws Exception {
        String json = "{\"graphType\":1,\"GW\":200,\"GH\":120," + FORMATS + ",\"UnitList\":[{\"IsAnimated\":0,"
                + "\"InstructionList\":[{\"Ins\":101},{\"Ins\":121,\"X\":20,\"Y\":40,\"W\":30,\"H\":60},"
                + "{\"Ins\":501,\"Format\":0,\"DarkerFactor\":1},"
                + "{\"Ins\":701,\"Format\":1,\"StartPoint\":{\"X\":20,\"Y\":115},\"Text\":\"Northeast\"},"
                + "{\"Ins\":101},{\"Ins\":111,\"X\":10,\"Y\":100},{\"Ins\":112,\"X\":190,\"Y\":100},"
                + "{\"Ins\":601,\"Format\":2}]}]}";
        GraphViewerController c = controllerWithRenderer();

        RecordingCanvas canvas = parseAndDraw(c, json);

        assertEquals(200, c.getRenderState().width);
        assertEquals(120, c.getRenderState().height);
        assertEquals("[fill [20.0,40.0][50.0,100.0] #ffc82800, text Northeast at 20.0,115.0 size 12.0 #ff0000ff, "
                + "line 2.0 [10.0,100.0][190.0,100.0] #ff000000]", canvas.ops.toString());
    }

    @Test
    public void headerAreasBecomeSelectionShapesWithTheirSelectedState() throws Exception {
        String header = "{\"Areas\":[{\"OID\":1,\"Shape\":7,\"Coords\":[20,40,50,100],\"Selectable\":-1,\"SC\":\"ff8000\"},"
                + "{\"OID\":2,\"Shape\":7,\"Coords\":[60,70,90,100],\"Selectable\":0,\"SC\":\"0080ff\"}],"
                + "\"tks\":\"W5\",\"cshowall\":\"false\"}";
        GraphJsonReader reader = new GraphJsonReader(new ByteArrayInputStream(header.getBytes("UTF-8")),
                controllerWithRenderer());

        assertTrue(reader.buildShapes());

        List<String> shapes = new ArrayList<>();
        for (Shape s : reader.getShapes()) {
            shapes.add(s.getType() + " " + s.getPoints() + " " + s.isSelected());
        }
        assertEquals("[7 [20.0, 40.0, 50.0, 100.0] true, 7 [60.0, 70.0, 90.0, 100.0] false]", shapes.toString());
        assertEquals("W5", reader.getTks());
        assertFalse(reader.isShowAll());
    }

    @Test
    public void animatedBarIsBlendedByProgressAndNotDrawnBeforeItStarts() throws Exception {
        String json = "{\"GW\":200,\"GH\":120," + FORMATS + ",\"UnitList\":[{\"IsAnimated\":1,"
                + "\"InstructionList\":[{\"Ins\":101},"
                + "{\"Ins\":121,\"X\":[20,20],\"Y\":[100,40],\"W\":[30,30],\"H\":[0,60]},"
                + "{\"Ins\":501,\"Format\":0,\"DarkerFactor\":1}]}]}";
        GraphViewerController c = controllerWithRenderer();

        // Progress 0: the animation has not started, so nothing is drawn.
        assertEquals("[]", parseAndDraw(c, json).ops.toString());
        assertFalse(c.getRenderState().draw(new RecordingCanvas()));

        // Halfway the bar has grown from the axis to half its height.
        c.getRenderState().setProgress(0.5);
        RecordingCanvas canvas = new RecordingCanvas();
        new GraphTextViewer(RuntimeEnvironment.getApplication(), c).draw(canvas);
        assertEquals("[fill [20.0,70.0][50.0,100.0] #ffc82800]", canvas.ops.toString());
    }
}
