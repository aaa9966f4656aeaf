/*
 * Opens a document whose only widget is a map, registers a root layout controller with it, and
 * builds the widget's controller so the MapLayerConfig can be taken from its map style delegate.
 * Each test supplies the widget's "vp" properties and grid JSON, then checks the points, overlay
 * type, bubble sizes, colours and labels derived from them. Points come either from two row-header
 * forms, named by the ids in 'flat' and 'flong', or from POINT texts in a grouped layer. The first
 * test also feeds the points to a HeatmapTileProvider and checks which tiles it draws.
 */
package app.heatmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.Point;
import app.core.NodeContainer;
import app.core.NodeProperties;
import app.report.PromptFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.TileProvider;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.DocumentLayoutController;
import com.ralrerix.android.ui.controller.MapViewController;
import com.ralrerix.android.ui.controller.ViewerControllerFactory;
import com.ralrerix.android.ui.controller.ViewerControllerType;
import com.ralrerix.android.ui.controller.VisualizationController;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A map widget of a document: the viewer builds its map model from the widget's properties ("vp")
 * and its grid, and the density overlay draws the points it gives.
 */
@RunWith(RobolectricTestRunner.class)
public class MapLayerModelTest {
    // Two stores with their coordinates as row headers and their revenue as the metric.
    private static final String STORES = "'th':[{'n':'#ff0000'},{'n':'#00ff00'}],"
            + "'ghs':{'rhs':{'items':[{'items':[{'ui':0,'idx':0},{'ui':0,'idx':1}]},{'items':[{'ui':0,'idx':2},{'ui':0,'idx':3}]}]},"
            + "'chs':{'items':[{'items':[{'ui':0,'idx':0}]}]}},"
            + "'gts':{'row':[{'n':'Store','id':'ST','fs':[{'id':'LAT'},{'id':'LNG'}],"
            + "'es':[{'n':'40.7'},{'n':'-74.0'},{'n':'34.05'},{'n':'-118.24'}]}],"
            + "'col':[{'n':'Metrics','id':'M','fs':[],'es':[{'n':'Revenue'}]}]},"
            + "'gvs':{'cws':[{'w':'60px'}],'items':[{'items':[{'v':'1,204,300','rv':'1204300','ti':0}]},"
            + "{'items':[{'v':'986,150','rv':'986150','ti':1}]}]}";

    /** Opens the document's map widget as the viewer does and gives its map model. */
    private static MapLayerConfig openMap(String widget) throws Exception {
        // The document's one section holds widget K20 with the given text spliced in. The cast of
        // the style delegate to MapViewController at the end depends on this widget being shown as
        // a map.
        NodeProperties document = PromptFactory.getInstance().createPrompt(new JSONObject(
                "{'oid':'D1','n':'Stores','currlaykey':'K1',"
                + "'defn':{'layouts':[{'k':'K1','or':3,'units':{'S1':{'t':4,'fmts':{}},'K20':{'t':115}}}]},"
                + "'data':{'layouts':[{'k':'K1','loaded':true,'sections':[{'k':'S1','objects':[{'k':'K20',"
                + "'visName':'AndroidMapStyle'," + widget + "}]}]}]}}"));
        Commander commander = new Commander();
        commander.setActivity(Robolectric.buildActivity(DocumentViewerActivity.class).get());
        // The root controller is created with no model, given the document and set on the
        // Commander before the widget's controller is made from section child 0.
        DocumentLayoutController root = (DocumentLayoutController) ViewerControllerFactory.create(
                ViewerControllerType.ViewerControllerRootViewerContainerType, commander, null);
        root.setDocument(document);
        commander.setRootController(root);
        NodeContainer section = (NodeContainer) document.getData().getSectionByName("K1").getChildUnits().get(0);
        VisualizationController viewer = (VisualizationController) ViewerControllerFactory.create(
                ViewerControllerType.ViewerControllerTemplateType, commander, section.getChildAt(0));
        return ((MapViewController) viewer.getStyleDelegate()).getMapData();
    }

    @Test
    public void bubbleMapGivesPointsSizesColoursAndDensityTiles() throws Exception {
        // With these properties the overlay is BUBBLE. Without any of these type keys, as in the
        // last test, it is MARKER.
        MapLayerConfig map = openMap("'vp':{'ga':'ST','flat':'LAT','flong':'LNG','mtp':'2','mbs':'48','at':'1'}," + STORES);

        LatLng newYork = new LatLng(40.7, -74.0);
        // Points follow row order, each made from its row's two header elements: 40.7/-74.0, then
        // 34.05/-118.24.
        assertEquals(Arrays.asList(newYork, new LatLng(34.05, -118.24)), map.getLatLngs());
        assertEquals(OverlayType.BUBBLE, map.getOverlayType());
        assertEquals(Arrays.asList("Revenue"), Arrays.asList(map.getMapTypeNames()));
        // The map opens on the points' bounds, padded by half a degree.
        LatLngBounds bounds = GeoUtils.boundsOf(map.getLatLngs());
        // The southern edge is 34.05 - 0.5 = 33.55, and the eastern edge is -74.0 + 0.5 = -73.5.
        assertEquals(33.55, bounds.southwest.latitude, 1e-9);
        assertEquals(-73.5, bounds.northeast.longitude, 1e-9);

        // The largest revenue gets the full bubble (48 / 4), the smallest keeps its area ratio.
        map.computeBubbleValues();
        // The largest value, 1,204,300, gets 48 / 4 = 12. The other gets 12 * sqrt(986150 /
        // 1204300) ≈ 12 * 0.905 ≈ 10.86, whose integer part is 10. Sizes are read only after
        // computeBubbleValues has run.
        assertEquals(12, map.getBubbleSizeFor(map.getIconCell(0)));
        assertEquals(10, map.getBubbleSizeFor(map.getIconCell(1)));
        // Colouring by threshold: each value's threshold index picks its colour.
        assertEquals(0xff0000, map.getOrderValue(map.getIconCell(0).getOrderIndex(), 0));
        assertEquals(0x00ff00, map.getOrderValue(map.getIconCell(1).getOrderIndex(), 0));

        // The density overlay, fed as the map widget feeds it, heats the tiles of the points only.
        HeatmapTileProvider density = new HeatmapTileProvider();
        density.setIntensity(1);
        density.addPoints(map.getLatLngs());
        // New York's tile at zoom 6 holds a point, so a tile is drawn. Four tiles east of it there
        // is no point, so the provider answers NO_TILE.
        Point tile = GeoUtils.toTilePixel(newYork, 6);
        assertNotSame(TileProvider.NO_TILE, density.getTile(tile.x, tile.y, 6));
        assertSame(TileProvider.NO_TILE, density.getTile(tile.x + 4, tile.y, 6));
    }

    @Test
    public void markerLabelShowsTheSelectedTextField() throws Exception {
        // 'satf' names the form whose element becomes each marker's label. Here that is LNG, so
        // every label is a longitude text.
        MapLayerConfig map = openMap("'vp':{'ga':'ST','flat':'LAT','flong':'LNG','satf':'LNG'}," + STORES);

        // Labels follow row order: row 0's LNG element is -74.0 and row 1's is -118.24.
        assertEquals("-74.0", map.getLabel(0));
        assertEquals("-118.24", map.getLabel(1));
    }

    @Test
    public void groupedLayerReadsPointTextsAndMissingTypeMeansMarkers() throws Exception {
        // Grouped by row: each store's location is one "POINT(lon lat)" text; a text that is no
        // point is left out, and the points stay linked to their rows.
        MapLayerConfig map = openMap("'vp':{'ga':'ST','gr':'1','pt':'LOC'},"
                + "'ghs':{'rhs':{'items':[{'items':[{'ui':0,'idx':1}]},{'items':[{'ui':0,'idx':0}]}]}},"
                + "'gts':{'row':[{'n':'Store','id':'ST','fs':[{'id':'LOC'}],"
                + "'es':[{'n':'POINT(-74.0 40.7)'},{'n':'Store 7'}]}]}");

        // The row headers list element 1 first, so row 0 is "Store 7". That text is not a point
        // and is dropped, leaving the single point from row 1's POINT text, with longitude first.
        assertEquals(Arrays.asList(new LatLng(40.7, -74.0)), map.getLatLngs());
        // Point 0 maps back to row 1, the row its text came from, not to its position in the point
        // list.
        assertEquals(1, map.getRowForIndex(0));
        // With no overlay or base map keys in vp, the overlay defaults to MARKER and the base map
        // to GOOGLE.
        assertEquals(OverlayType.MARKER, map.getOverlayType());
        assertEquals(MapProvider.GOOGLE, map.getBaseMapType());
    }
}
