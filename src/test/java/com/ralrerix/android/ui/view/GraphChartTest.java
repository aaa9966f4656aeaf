package com.ralrerix.android.ui.view;

import static com.ralrerix.android.DocumentFromServerTest.waitUntil;
import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import com.ralrerix.android.DocumentFromServerTest;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ReportServer;
import com.ralrerix.android.ui.controller.GraphViewerController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A graph of a document opened from the stand-in server's library: its controller asks the server
 *  for the graph, which the server computes from the document's data (one bar a region, its height
 *  the region's revenue), and the graph view draws the answer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MstrApplication.class)
public class GraphChartTest {

    @ClassRule
    public static final ExternalResource SERVER = ReportServer.SERVER;

    /** Records the bars (filled paths), the axis (stroked paths) and the labels the graph view draws. */
    static class RecordingCanvas extends Canvas {
        final List<RectF> bars = new ArrayList<>();
        final List<RectF> lines = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        @Override
        public void drawPath(Path path, Paint paint) {
            RectF r = new RectF();
            path.computeBounds(r, true);
            (paint.getStyle() == Paint.Style.STROKE ? lines : bars).add(r);
        }
        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            labels.add(text);
        }
    }

    @Test
    public void barsOfTheServersGraphAreDrawnFromTheDocumentsData() throws Exception {
        View decor = DocumentFromServerTest.openFromTheLibrary("Sales Chart", "D4000000000000000000000000000004")
                .getWindow().getDecorView();
        GraphViewerController graph = waitUntil(() -> {
            GraphViewerContainer view = PinchZoomTest.find(decor, GraphViewerContainer.class);
            return view != null && view.getGraphViewerController().isViewerReady() ? view.getGraphViewerController() : null;
        });
        RecordingCanvas canvas = new RecordingCanvas();
        graph.getGraphView().draw(canvas);

        assertEquals("[Northeast, South, West]", canvas.labels.toString());
        // revenue of the regions in the data: 2,360,300, 1,944,550 and 1,408,500
        RectF northeast = canvas.bars.get(0), south = canvas.bars.get(1), west = canvas.bars.get(2);
        assertEquals(1944550 / 2360300.0, south.height() / northeast.height(), 0.01);
        assertEquals(1408500 / 2360300.0, west.height() / northeast.height(), 0.01);
        // the bars stand on the axis
        assertEquals(canvas.lines.get(0).bottom, northeast.bottom, 0.5);
        assertEquals(northeast.bottom, west.bottom, 0.5);
    }

    @Test
    public void shapeInAVisibleStateIsDrawn() {
        // sequence 3, state 286 (visible): a 10 x 10 rectangle
        Shape shape = new Shape(new ArrayList<>(Arrays.asList(0.0, 0.0, 10.0, 10.0)), 7, 3, 286, 0, 0);
        RecordingCanvas canvas = new RecordingCanvas();
        shape.draw(canvas);
        assertEquals(1, canvas.lines.size());
        assertEquals(10, canvas.lines.get(0).width(), 0.5);
    }
}
