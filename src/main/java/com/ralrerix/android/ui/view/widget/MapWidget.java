/*
 * Shows report rows on an embedded Google map as markers, centre-anchored bubbles or a density
 * heatmap, and lets the user select rows by tapping markers, paging an info pager or drawing
 * circles, rectangles and freeform shapes. onShow builds the toolbar, panels and region selector,
 * and onMapReady wires the map listeners and calls renderMap. renderMap runs AddMarkersTask, which
 * reads positions in the background and adds markers on the UI thread; icons come from
 * buildMarkerStyle and are swapped in later through loadIcon, the content-cache callbacks and
 * applyIconToMarkers. The shared markers list, the "i" marker titles and model.getRowIndexes() all
 * use one position index, which selection, regions and the pager rely on. clearHighlight cancels
 * the tasks and removes the map objects.
 */
package com.ralrerix.android.ui.view.widget;

import app.adapter.IconArrayAdapter;
import app.adapter.ReportPagerAdapter;
import app.adapter.TextArrayAdapter;
import app.routing.DeviceUtils;
import dialog.ConfirmDialogHelper;
import app.core.ReportDocument;
import app.auth.CallbackFragment;
import app.auth.ConfirmDialogFragment;
import app.logging.AppLog;
import app.heatmap.GeoUtils;
import app.heatmap.HeatmapTileProvider;
import app.heatmap.IconBuilder;
import app.heatmap.MapLayerConfig;
import app.heatmap.OverlayType;
import app.heatmap.RegionDrawView;
import app.heatmap.RegionOverlay;
import app.heatmap.RegionTool;
import app.memory.MemoryUtils;
import app.report.Cell;
import app.report.Row;
import app.report.XtabVisualization;
import toast.ToastMaker;
import com.ralrerix.android.R;
import app.data.BitmapCache;
import app.data.FileUtils;
import app.data.IntentUtils;
import app.data.PermissionHelper;
import app.data.RestrictedAction;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.CachedResourceLoader;
import com.ralrerix.android.infrastructure.ContentCache;
import com.ralrerix.android.infrastructure.ImageResource;
import com.ralrerix.android.infrastructure.ResourceInfo;
import com.ralrerix.android.infrastructure.ScaledBitmapCache;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.MstrBaseActivity;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.InfoWindowViewerController;
import com.ralrerix.android.ui.controller.MapViewController;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.ui.controller.WidgetViewController;
import com.ralrerix.android.ui.view.DragViewPager;
import com.ralrerix.android.ui.view.helper.GMapFragmentWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves as its own listener for the map fragment, the confirm dialog, the Google API client, key
 * events, pager page changes and resource loads, so all of these callbacks run against the fields
 * below; the connection callbacks have empty bodies.
 */
public class MapWidget extends BaseWidgetLayout
        implements
        CallbackFragment.ChangeListener,
        ConfirmDialogFragment.ConfirmListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        View.OnKeyListener,
        ReportPagerAdapter.OnPageSelectedListener,
        CachedResourceLoader.ResourceListener {

    // Recomputes the marker icons, reporting each one to the UI thread
    protected class MarkerLoadTask extends AsyncTask<ArrayList<Marker>,Object, Boolean> {
        /**
         * Markers being restyled; doInBackground sets it and onProgressUpdate reads it, so
         * positions sent through publishProgress index into this list.
         */
        ArrayList<Marker> loadedMarkers = null;
        /**
         * Holds only the descriptor built in the current loop pass; each one is handed on through
         * publishProgress straight away.
         */
        BitmapDescriptor            markerCountValue = null;
        private String  tag = MarkerLoadTask.class.getSimpleName();
        /**
         * The worker pauses batchSize / 2 = 25 ms whenever i is a multiple of 50, so 120 markers
         * cause pauses at i = 0, 50 and 100, 75 ms in all.
         */
        private int     batchSize = 50;

        @Override
        protected Boolean doInBackground( ArrayList<Marker>... args ){
            Log.i(tag, "in doInBackground");

            // refreshMarkers executes with a null list, so args[0] is null and the task falls back
            // to the widget's full marker list.
            loadedMarkers = args[ 0 ];
            if( loadedMarkers == null || loadedMarkers.size() == 0 ){
                loadedMarkers = (ArrayList<Marker>) markers;
            }
            if( loadedMarkers == null || loadedMarkers.size() == 0 ){
                return true;
            }
            // Plain markers without an icon attribute all use the default icon URL, so there is
            // nothing to rebuild; onPostExecute still runs and removes the overlay.
            if( model.getOverlayType() == OverlayType.MARKER && ! model.hasIconAttribute() ){
                return true;
            }
            int markerCount = loadedMarkers.size();
            for( int i = 0; i < markerCount; i++ ){
                // Marker i is paired with the i-th stored row index, the same pairing
                // AddMarkersTask uses when it titles marker i with "i".
                int position = model.getRowIndexes().get( i );
                markerCountValue = buildMarkerStyle( i, position, Boolean.FALSE );
                // Google Maps marker objects may only be changed on the main thread, so the
                // descriptor and its position go through publishProgress to onProgressUpdate.
                publishProgress( i,markerCountValue );
                if( i % batchSize == 0 ){
                    try{
                        Thread.sleep( batchSize / 2 );
                    }catch( InterruptedException e ){
                        AppLog.ignore(e);
                        // Restores the interrupt flag that the caught exception cleared, so the
                        // thread still shows the interruption from cancel(true).
                        Thread.currentThread().interrupt();
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute( Boolean result ){
            Log.i( tag, "onPostExecute" );

            // Removes the overlay that onPreExecute put up; this runs whether or not any icon was
            // rebuilt.
            getController().getCommander().hideCurrentOverlay();
        }

        @Override
        protected void onPreExecute(){
            Log.i( tag, "onPreExecute" );

            // Blocks document manipulation while icons are rebuilt, and disables the IconBuilder
            // singleton for the run; onPostExecute removes the overlay but does not re-enable the
            // builder.
            Commander.setOverlayForDisableType(
                    getController().getCommander().getActivity(),
                    Commander.DisableType.EnumDisableTypeExecuteManipulation );
            IconBuilder.getInstance( MapWidget.this.getContext() ).setEnabled( false );
        }

        @Override
        protected void onProgressUpdate( Object... args ){
            // Updates can arrive after the map or list has gone away; such updates, and positions
            // outside the captured list (for example after it shrank), are dropped.
            if( map == null || loadedMarkers == null ){
                return;
            }
            Integer pos = (Integer) args[ 0 ];
            BitmapDescriptor markerIcon = (BitmapDescriptor) args[ 1 ];
            if( pos >= loadedMarkers.size() || pos <= -1 ){
                return;
            }
            Marker curMarker = loadedMarkers.get( pos );
            if( curMarker == null ){
                return;
            }

            if( MapWidget.this.model != null ){
                if( MapWidget.this.model.getOverlayType() == OverlayType.BUBBLE ){
                    // Bubbles are anchored at their centre (0.5, 0.5) so the circle sits on the
                    // location, not above it like the default pin anchored at its bottom edge.
                    curMarker.setAnchor( 0.5f,0.5f );
                }
            }
            if( markerIcon != null ){
                curMarker.setIcon( markerIcon );
            }
            // The marker is set visible after the icon is set, so the new icon shows in the same
            // update.
            curMarker.setVisible( true );
        }
    }

    // Loads the marker positions in the background and adds the markers to the map on the UI thread.
    protected class AddMarkersTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Positions read in doInBackground and added as markers in onPostExecute; it is only set
         * when the reset branch runs.
         */
        List<LatLng>                     latLngs;
        private String                   tag                  = "AddMarkersAsync";
        int                              progressInterval     = 500;
        BitmapDescriptor                           emptyIcon            = BitmapDescriptorFactory.defaultMarker();

        /**
         * Set when the task is built, so the last log line in onPostExecute reports the time from
         * creation to the end of marker setup.
         */
        Date                             startTime            = new Date();

        @Override
        protected Boolean doInBackground( Void... args ){
            Log.i( tag, "in doInBackground" );
            // A reset pass for any overlay type except density rebuilds the marker list; density
            // overlays, and passes made without a reset, go on to build the heatmap tile provider
            // from the positions.
            if( resetMarkers && model.getOverlayType() != OverlayType.DENSITY ){
                if( model.getOverlayType() == OverlayType.AREA ){
                    // Area overlays add no markers here, so the task returns at once and clears
                    // refreshBlocked to allow marker refreshes again.
                    refreshBlocked = false;
                    return true;
                }
                Date before = new Date();

                latLngs = model.getLatLngs();
                int markerCount = model.getLatLngs().size();
                // A new, empty list sized for every position; onPostExecute fills it in position
                // order, so list index i holds the marker titled "i" as long as every addMarker
                // call returns a marker.
                markers = new ArrayList<Marker>( markerCount );

                if( model.getOverlayType() == OverlayType.BUBBLE ){
                    //calculate the max bubble value
                    model.computeBubbleValues();
                }
                Log.i( tag,
                        "time to get markers and calculate bubble values = " + ( new Date().getTime() - before.getTime() ) );
                Log.i( tag, "Done with background" );
                return true;
            }
            // The heatmap gets every position at intensity 1; onPostExecute gives it the map
            // projection and adds it as a tile overlay.
            regionTask = new HeatmapTileProvider();
            regionTask.setIntensity( 1 );
            regionTask.addPoints( model.getLatLngs() );

            // Clears the block that onPreExecute set, so refreshMarkers can start a MarkerLoadTask
            // again.
            refreshBlocked = false;
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            List<LatLng> localMarkers;
            Log.i(tag, "onPostExecuteStart");
            switch (model.getOverlayType()) {
                case BUBBLE:
                case MARKER: {
                    Date            before = new Date();
                    BitmapDescriptor          loadedImage = BitmapDescriptorFactory.defaultMarker();
                    if (map != null) {
                        Log.i(tag, "size = " + latLngs.size());
                        localMarkers = latLngs;
                        // One MarkerOptions object is reused; each pass sets position, title,
                        // visibility and icon again before addMarker, so nothing from the previous
                        // marker remains.
                        MarkerOptions          markerOptions = new MarkerOptions();
                        int	    i = 0;

                        for( LatLng curLatLng : localMarkers ){
                            int pos = model.getRowIndexes().get( i );
                            loadedImage = buildMarkerStyle( i, pos, Boolean.FALSE );
                            markerOptions
                                    .position( curLatLng )
                                    .title( "" + i )
                                    .visible( true )
                                    .icon( loadedImage );
                            Marker curMarker = map.addMarker( markerOptions );
                            if( curMarker != null && markers != null ){
                                markers.add( curMarker );
                                if( model != null ){
                                    if( model.getOverlayType() == OverlayType.BUBBLE ){
                                        curMarker.setAnchor( 0.5f,0.5f );
                                    }
                                }
                            }
                            i++;
                        }
                        // One pager page per marker, so a page position equals a marker index,
                        // which onPageSelected depends on.
                        pager.getPagerAdapter().setPageCount( markers.size() );
                    }
                    Log.i(tag, "immidiate time diff = " + (new Date().getTime() - before.getTime()));
                    Log.i(tag, "added markers diff = " + (new Date().getTime() - startTime.getTime()));
                    break;
                }
                case DENSITY:
                    // The tile overlay is built against the current projection, and mapCallback
                    // adds it again with a fresh projection when the bounds animation finishes or
                    // is cancelled, so the tiles match where the camera ends up.
                    densityTask = new TileOverlayOptions();
                    regionTask.setProjection(map.getProjection());

                    densityHandle = map.addTileOverlay( densityTask.tileProvider( regionTask ) );
                    mapCallback = new GoogleMap.CancelableCallback() {
                        @Override
                        public void onCancel(){
                            try{
                                Log.i( tag, "onCancel" );
                                regionTask.setProjection( map.getProjection() );
                                densityHandle = map.addTileOverlay( densityTask.tileProvider( regionTask ) );

                            }catch( Exception err ){
                                AppLog.ignore(err);
                            }
                        }

                        @Override
                        public void onFinish(){
                            try{
                                Log.i( tag, "onFinish" );
                                regionTask.setProjection( map.getProjection() );
                                densityHandle = map.addTileOverlay( densityTask.tileProvider( regionTask ) );
                            }catch( Exception err ){
                                AppLog.ignore(err);
                            }
                        }
                    };

                    break;
                default:
                    break;
            }
            // Applies icons whose downloads already finished to the markers just created, using
            // the cached reduced entries.
            updateMarkerIcons();
            // Cleared so a later addMarkersToMap call without a touch or refresh does not rebuild
            // the markers.
            resetMarkers = false;
            if( model.getLatLngs() != null && model.getLatLngs().size() != 0 ){
                // Fits the camera to the positions; for density the callback set above re-adds the
                // tiles, and for other types mapCallback is whatever value the field already
                // holds.
                animateToBounds( mapCallback );
                if( model.isAutoSelectEnabled() ){
                    // onPreExecute set selectedMarkerIndex to null, so auto-select always starts
                    // from the first marker.
                    if( selectedMarkerIndex == null ){
                        selectedMarkerIndex = 0;
                    }
                    Log.i( tag, "last selected marker index is: " + selectedMarkerIndex );
                    // Auto-select relies on markers holding the first stored index. With an empty
                    // marker list (for example a density overlay) no marker is selected.
                    selectMarker( getMarkerAt( selectedMarkerIndex )  );
                }
            }else if (model.getOverlayType() == OverlayType.AREA) {
                showLoadingText();
            } else {
                showLocationFailedText();
            }
            if( markerSelectListener != null ){
                // The visitor handed to addMarkersToMap is applied to the controller's host only
                // after the markers exist.
                markerSelectListener.applyAll( controller.getHost() );
            }
            refreshBlocked = false;
            // Locate-on-load runs at most once per widget, because locationRequested is never
            // reset in this class.
            if( model.isLocateOnLoadEnabled() && ! locationRequested ){
                locationRequested = true;
                requestLocationPermission();
            }

            getController().getCommander().hideCurrentOverlay();

            Log.i(tag, "onPostExecuteFinish");
            Log.i(tag, "post exec finish diff  = " + (new Date().getTime() - startTime.getTime()));
        }

        @Override
        protected void onPreExecute() {
            Log.i(tag, "onPreExecute");
            // Resets the bounds builder and the selection, and blocks refreshMarkers until the
            // background step finishes.
            boundsBuilder = null;
            selectedMarkerIndex = null;
            refreshBlocked = true;
            Commander.setOverlayForDisableType(
                    getController().getCommander().getActivity(),
                    Commander.DisableType.EnumDisableTypeExecuteManipulation );
        }
    }

    /**
     * Forwards the info window dismissal to onPopoverDismissed, which deselects the highlighted
     * marker and may unregister the map listener.
     */
    protected class InfoWindowListener extends InfoWindowViewerController.DismissListener {
        @Override
        public void onWillDismiss( InfoWindowViewerController infoWindow ){
            MapWidget.this.onPopoverDismissed();
        }
    }

    /**
     * Also set as this view's tag in the constructor.
     */
    public static final String        TAG                  = "com.ralrerix.android.ui.view.widget.a";

    // atomic id generation for map fragment view id
    private static final AtomicInteger idCounter           = new AtomicInteger( 100 );
    /**
     * Container ids of every widget whose map fragment was added; entries are only ever added in
     * this class and the list is shared through getGMapFragmentIDs.
     */
    private static List<Integer>       gMapFragmentIds;

    // embedded google map fragment wrapper
    public GMapFragmentWrapper        mapFragment;

    /**
     * Read from a dimension resource; refreshSearch and onMapClicked shift the info panel's bottom
     * margin by minus this amount.
     */
    private final int                 padding              = (int) getResources().getDimension( R.dimen.infoPanelOffset );
    private final int                 markerOffset         = 5;
    private final int                 minRegionCount       = 1;
    private final int                 maxRegionCount       = 2;

    /**
     * pendingMarkers and pendingRegions are reset to zero by resetState and clearRegionState.
     */
    private int                       pendingMarkers;
    private int                       pendingRegions;
    /**
     * When non-null, clearRegionState passes it to setRegionMarkersUnselected: 0 deselects every
     * selected index, n deselects the markers of region n - 1.
     */
    private Integer                   lastRegionIndex;
    /**
     * Index into markers of the highlighted marker, or null when none; it is also the pager page
     * that was shown last.
     */
    private Integer                   selectedMarkerIndex   = null;
    /**
     * True while a drawing tool is active; dispatchTouchEvent sends touches to the region selector
     * only in this state.
     */
    private boolean                   regionDrawing        = false;
    /**
     * Set on ACTION_UP so the next dispatchDraw turns the finished stroke into a map shape, then
     * cleared there.
     */
    private boolean                   regionReady          = false;
    /**
     * Set by onPageSelected so the camera move made to show the swiped marker does not slide the
     * refresh panel back in; each camera change clears it.
     */
    private boolean                   cameraPaused          = false;
    /**
     * moveToLocation does nothing while this is true; it is set after a location animation
     * finishes and cleared by touch-driven camera changes and by animateToBounds.
     */
    private boolean                   mapMoving             = false;
    /**
     * When true, the next addMarkersToMap clears the map and model data and starts a fresh
     * AddMarkersTask.
     */
    private boolean                   resetMarkers          = true;
    /**
     * True from AddMarkersTask.onPreExecute until its background step or onPostExecute ends;
     * refreshMarkers does nothing meanwhile.
     */
    private boolean                   refreshBlocked        = false;
    private boolean                   attached;
    private boolean                   locationRequested     = false;

    /**
     * Spinner positions are used directly as RegionTool ordinals in onRegionSelected, so the order
     * and count (six) of these labels must match that enum.
     */
    private String[]                  regionTypeNames      = new String[] { "Select", "Circle", "Rectangle",
            "Multi-marker", "Freeform", "Delete" };
    /**
     * The four-tool label set that regionAdapter is built from.
     */
    private String[]                  shortRegionTypeNames = new String[] { "Select", "Circle", "Rectangle", "Freeform" };

    /**
     * Last path segments of icon URLs that were already looked for among the device drawables;
     * later URLs with that segment go straight to requestIcon.
     */
    private Set<String>               requestedIcons;
    /**
     * URLs with a load in progress, so loadIcon starts each at most once; onSuccess removes an
     * entry, onFailed does not.
     */
    private Set<String>               loadingIcons;
    /**
     * URLs whose load failed; requestIcon skips them, so their markers keep the default icon.
     */
    private Set<String>               failedIcons;

    private DragViewPager pager;
    private LinearLayout  infoLayout;

    /**
     * Copy of the selector's reduced bitmap from the last stroke, or the fixed icon for individual
     * selection; addRegion stores it in the region.
     */
    private Bitmap                    regionSelection;
    /**
     * Screen-pixel bounds of the last stroke; addRegion turns its four corners into map positions.
     */
    private RectF                     regionRect;

    /**
     * Only reset to null in this class, so getLatLngBounds computes bounds from the positions
     * whenever it is null.
     */
    private LatLngBounds.Builder          boundsBuilder;

    private ToastMaker                popupWindow;
    private LatLng                    regionStart;
    private LatLng                    regionEnd;
    /**
     * Built per rectangle or freeform stroke in dispatchDraw and set back to null once the polygon
     * is added.
     */
    private PolygonOptions                    regionShape;
    private TileOverlayOptions                    densityTask;
    private ViewGroup                 toolbarView;
    /**
     * Heatmap provider for density overlays; clearHighlight clears it.
     */
    private HeatmapTileProvider       regionTask;
    /**
     * Handle of the density tile overlay, replaced each time the overlay is added again.
     */
    private TileOverlay                    densityHandle;

    private LinearLayout              markerContainer;
    private RelativeLayout            markerPanel;
    private ScrollView                markerScrollView;
    private Location                  lastLocation;

    private LinearLayout              promptLayout;
    /**
     * Bound to the main looper, so runnables posted here may touch views and map objects.
     */
    private Handler                   handler              = new Handler( Looper.getMainLooper() );
    /**
     * Callback run after the bounds animation; set for density overlays to re-add the tiles.
     */
    private GoogleMap.CancelableCallback                mapCallback          = null;

    private RegionDrawView            regionSelectorView;
    private Button                    regionButton;
    private ImageButton               locationButton;

    /**
     * Map markers in position order: index i holds the marker titled "i".
     */
    private List<Marker>              markers;

    // fragment to handle any flow of map
    // lifecycle events between map and mstr
    private CallbackFragment          mapListFragment;
    private DocumentViewerActivity documentActivity;
    private MapViewController         controller;
    private GoogleApiClient                     mapLoader;
    /**
     * Maps an icon URL to the row positions waiting for it; applyIconToMarkers removes an entry
     * once all its markers got the icon, and onFailed drops it.
     */
    private Map<String,List<Integer>> iconMarkerIndexes;
    private ListView                  listView;
    private LinearLayout              listContainer;
    /**
     * Visitor given to addMarkersToMap and applied to the controller's host after markers are
     * added.
     */
    private ViewController.ControllerVisitor          markerSelectListener;
    private MarkerLoadTask            markerLoadTask;
    private AddMarkersTask            addMarkersTask;

    private IconArrayAdapter          markerAdapter;
    private IconArrayAdapter          regionAdapter;

    private Spinner                   regionSpinner;

    private Spinner                   mapTypeSpinner;
    private View                      regionHint;

    private MapLayerConfig            model;

    public GoogleMap                     map;
    /**
     * Marker indexes picked by the current circle or polygon, or by individual taps; they are
     * merged into selectedIndexes and the list is cleared once a region is recorded.
     */
    private List<Integer>             selectedMarkers      = new ArrayList<Integer>();
    /**
     * Drawn regions in creation order; each RegionOverlay's index is its list position plus one.
     */
    private List<RegionOverlay>             regions              = new ArrayList<RegionOverlay>();
    private List<Integer>             posToMarkerIndexList = new ArrayList<Integer>();

    /**
     * Union of marker indexes selected by all regions; notifyRegionCreated sends their rows to the
     * controller.
     */
    private Set<Integer>        selectedIndexes      = new HashSet<Integer>( 100 );
    private SparseArray<Marker> markerIndexMap;

    protected InfoWindowListener     infoWindowListener   = new InfoWindowListener();
    /**
     * Ignores spinner picks once the document is invalid; otherwise the position is handled as a
     * RegionTool ordinal.
     */
    private AdapterView.OnItemSelectedListener regionSelectedListener   = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onNothingSelected( AdapterView< ? > arg0 ){
        }

        @Override
        public void onItemSelected( AdapterView< ? > spinner, View view, int pos, long arg3 ){
            if( MapWidget.this.isControllerInvalid() ){
                return;
            }
            onRegionSelected( pos,arg3 );
        }
    };

    private GoogleMap.OnMapClickListener mapClickListener = new GoogleMap.OnMapClickListener(){
        @Override
        public void onMapClick( LatLng arg0 ){
            if( MapWidget.this.isControllerInvalid() ){
                return;
            }
            // With a map layer and online access, a tap toggles the info window through
            // onMapClicked; otherwise the controller selection is cleared (for a map layer or row
            // axis) and the highlighted marker is deselected.
            if( getController().isHasMapLayer() && ! getController().isOfflineMode() ){
                try{
                    MapWidget.this.onMapClicked();
                }catch( Exception e ){
                    AppLog.ignore(e);
                }
                return;
            }
            if( getController().isHasMapLayer()
                    || getController().isRowAxisEnabled() ){

                getController().clearSelection();
            }

            if( selectedMarkerIndex != null ){
                deselectMarker( selectedMarkerIndex );
            }
        }
    };
    /**
     * selectMarker returns true on every path, so every marker tap is consumed and the map's
     * default centring and info window do not run.
     */
    private GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener(){
        @Override
        public boolean onMarkerClick( Marker marker ){
            return selectMarker( marker );
        }

    };

    private GoogleMap.OnCameraChangeListener    cameraListener     = new GoogleMap.OnCameraChangeListener(){
        @Override
        public void onCameraChange( CameraPosition position ){

            GMapFragmentWrapper wrapper = mapFragment;
            // Only camera changes that follow a user touch run the posted work, which shows the
            // refresh panel for dynamic labels, resets the touch flag and location icon, and
            // clears mapMoving.
            if( wrapper != null && wrapper.isMapTouched() ){

                handler.post( new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (model.isDynamicLabels() && infoLayout != null && infoLayout.getVisibility() != View.VISIBLE && !cameraPaused) {
                                Log.i(TAG, "calling refresh view");
                                infoLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slideIn));
                                infoLayout.setVisibility(View.VISIBLE);
                            }
                            mapFragment.setMapIsTouched(false);
                            mapMoving = false;
                            resetLocationIcon();
                        }catch(Exception e){
                            AppLog.ignore(e);
                        }
                    }
                } );
                updateZoomHint();
            }

            if( model != null && model.getOverlayType() == OverlayType.DENSITY
                    && !( position.zoom > 8.0F ) && markerIndexMap != null ){
                markerIndexMap.size();
            }
            // Cleared after every camera change, so a pause from onPageSelected covers only the
            // next change.
            cameraPaused = false;

        }
    };

    private View.OnClickListener           refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            Log.i(TAG, "refresh search clicked called");
            refreshSearch();
        }
    };

    private GoogleMap.InfoWindowAdapter        infoWindowAdapter   = new GoogleMap.InfoWindowAdapter() {
        View               contents;
        // The info window layout is inflated once when this field is set up and reused for every
        // marker.
        View               info = ( contents = ( (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE ) ).inflate(
                R.layout.mapInfoWindow, null ) ).findViewById( R.id.infoWindowContent );

        @Override
        public View getInfoWindow(Marker arg0) {
            // Returning null from getInfoWindow makes the map keep its default frame and ask
            // getInfoContents for the inner view.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Rows are rebuilt for each marker only in plain mode; otherwise the view built last
            // is shown again.
            if( getController().isPlainMode() ){
                info = buildInfoView( marker, (LinearLayout) info );
            }

            info.setVisibility( View.VISIBLE );
            return contents;
        }

    };

    private View.OnTouchListener touchBlocker  = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return true;
        }
    };

    private View.OnClickListener           mapTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            toggleMapType(view);
        }
    };

    private View.OnClickListener           locationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            requestLocationPermission();
        }
    };

    /**
     * Attached to the done hint shown during individual selection; updateLocationButton turns the
     * tapped markers into a region and restores the toolbar.
     */
    private View.OnClickListener           regionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            updateLocationButton(view);
        }
    };

    private AdapterView.OnItemSelectedListener mapTypeSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> spinner, View view, int position, long arg3) {
            // The spinner position becomes the selected metric index, and a MarkerLoadTask
            // rebuilds every icon for it.
            refreshMarkers(position);
        }
        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    };

    /**
     * Returns the shared static list itself, which is null until the first map fragment is added.
     */
    public static List<Integer> getGMapFragmentIDs(){
        return gMapFragmentIds;
    }

    /**
     * The controller, activity and map model are read once here and kept for the widget's
     * lifetime.
     */
    public MapWidget( Context context, MapViewController controller ){
        super( context, controller );

        this.controller = controller;
        this.documentActivity = getController().getCommander().getActivity();
        this.model = getController().getMapData();

        LayoutInflater.from( this.context ).inflate(
                R.layout.mapWidget, this );
        mapFragment = (GMapFragmentWrapper) findViewById( R.id.mapFragment );
        // Every widget inflates the same layout, so the fragment container gets a fresh id from
        // nextViewId before initMapFragment adds a fragment to it by id.
        mapFragment.setId( nextViewId() );

        this.setTag( TAG );
        // initMapFragment needs the view to be attached, so attachment is tracked here.
        addOnAttachStateChangeListener( new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                attached = true;
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                attached = false;
            }
        } );
    }

    private MapViewController getController(){
        return controller;
    }

    /**
     * Builds info rows for a marker: the title gives the marker index, which maps to a report row,
     * then one line per row-grid column and one line per metric of the first column grid.
     */
    public View buildInfoView(Marker marker, LinearLayout view) {

        if( marker == null ){
            return view;
        }

        // A title such as "3" gives marker index 3, and the third stored row index entry picks the
        // report row.
        int markerIndex = Integer.valueOf( marker.getTitle() );
        int rowIndex  = model.getRowIndexes().get( markerIndex );
        view.removeAllViews();
        XtabVisualization xtab = (XtabVisualization) getController().getModel();
        if( xtab == null){
            return view;
        }
        Row row = xtab.getGridData().getRow( rowIndex );
        int numRtItems = xtab.getRowGridCount();
        int rtIndex = -1;
        int   columnIndex;
        // rtIndex counts cells across all row units, one per single-field unit and one per field
        // otherwise: units with 1 and 3 fields use cells 0, then 1 to 3.
        for( int i = 0; i < numRtItems; i++ ){
            int	columnCount = xtab.getRowGrid( i ).getFieldIds().length;
            if( columnCount <= 1 ){
                // The counter moves forward before the hidden check, so a hidden column still uses
                // up its cell and later columns keep the right cell position.
                rtIndex++;

                if( model.isColumnHidden( i, 0 ) ){
                    continue;
                }
                columnIndex = row.getCell( rtIndex ).getElementIndex();
                view.addView( createLineView(
                        xtab.getRowGrid( i ).getName(),
                        model.getDisplayValue( 0, i, columnIndex ) ) );
            }else{
                for( int j = 0; j < columnCount; j++ ){
                    rtIndex++;

                    if( model.isColumnHidden( i, j ) ){
                        continue;
                    }
                    columnIndex = row.getCell( rtIndex ).getElementIndex();
                    view.addView( createDetailView( xtab.getRowGrid( i ).getName(),
                            xtab.getRowGrid( i ).getFieldName( j ), model.getDisplayValue( 0, i, columnIndex ) ) );
                }
            }
        }
        if( xtab.getColumnGrid(0) != null ){
            if( xtab.getColumnGridCount() > 0 && xtab.getColumnGrid( 0 ).getElementCount() > 0 ){
                StringBuilder descBld = new StringBuilder();
                String finalDesc;
                // Each metric element i of the first column grid reads the cell at (rowIndex, i)
                // and becomes one line, with its name in bold.
                for( int i = 0, len = xtab.getColumnGrid( 0 ).getElementCount(); i < len; i++ ){
                    descBld.setLength( 0 );
                    descBld.append( "<b>" );
                    descBld.append( xtab.getColumnGrid( 0 ).getElement( i ).getName() + ": " );
                    descBld.append( "</b>" );
                    Cell cell = xtab.getCell( rowIndex, i );
                    String cellValue = cell.getValue();
                    // data type 4 holds an image path
                    if( 4 == cell
                            .getType() ){
                        LinearLayout container = new LinearLayout( context );
                        TextView fieldName = getNewLineView();
                        fieldName.setText( Html
                                .fromHtml( descBld.toString() ) );
                        container.addView( fieldName );
                        ImageView infoImage = new ImageView( context );
                        // Paths starting with "http" are used as cache keys as they are; other
                        // paths are prefixed with the session key hash.
                        if( cellValue.startsWith( "http" ) ){
                            infoImage
                                    .setImageBitmap( loadBitmap( cellValue ) );
                        }else{
                            infoImage
                                    .setImageBitmap( loadBitmap( ( (MstrApplication) context
                                            .getApplicationContext() )
                                            .getSessionKeyHash()
                                            + cellValue ) );
                        }
                        container.addView( infoImage );
                        view.addView( container );
                    }else{
                        // Non-image values are appended to the bold name and the whole string is
                        // rendered as HTML.
                        descBld.append( cellValue );
                        finalDesc = descBld.toString();
                        TextView newLine = getNewLineView();
                        newLine.setText( Html.fromHtml( finalDesc ) );
                        view.addView( newLine );
                    }
                }
            }
        }

        return view;
    }

    private TextView createLineView(String name, String value) {
        TextView lineView = getNewLineView();
        // Renders "<b>name: </b>value<br>" as HTML; name and value are inserted as they are.
        lineView.setText(Html.fromHtml("<b>" + name + ": </b>" + value+ "<br>" ));

        return lineView;
    }

    private TextView getNewLineView() {
        TextView view = new TextView( context );
        view.setTextColor(0xee323232);
        view.setMaxLines( 1 );
        return view;
    }

    private TextView createDetailView( String name, String waycol,
                                       String value ){
        TextView lineView = getNewLineView();
        // Same as createLineView but labels the value with both the unit name and the field name.
        lineView.setText( Html.fromHtml( "<b>" + name + " " + waycol
                + ": </b>" + value + "<br>" ) );

        return lineView;
    }

    private Bitmap loadBitmap( String imagePath ){
        if( imagePath == null ){
            return null;
        }
        // A cache miss returns null and starts loadIcon, so the image view stays empty until the
        // info view is built again after the icon arrives.
        BitmapCache cache = BitmapCache.getInstance();
        Bitmap value = cache.getBitmap( imagePath );
        if( value == null ){
            loadIcon( imagePath );
        }
        return value;
    }

    private void adjustBottomMargin(int amount) {

        if( map == null ){
            return;
        }
        // Adds amount to the info panel's bottom margin, keeping the result in [0, 2·|amount|):
        // with amount -40 a margin of 40 becomes 0, while a margin of 0 would give -40 and is left
        // unchanged.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) infoLayout
                .getLayoutParams();
        int newValue = params.bottomMargin + amount;

        if( newValue < 0 || newValue >= (Math.abs(amount)*2)){
            return;
        }
        params.setMargins( params.leftMargin, params.topMargin,
                params.rightMargin, newValue );
        if( infoLayout.getVisibility() == View.VISIBLE ){
            infoLayout.requestLayout();
        }
    }
    // identify marker's position in the model
    private int markerIndexOf(Marker marker){

        // Parses the title into a position and returns the stored row index for it, not the
        // marker's list position.
        int rowIndex  = Integer.valueOf(marker.getTitle());
        int markerIndex = model.getRowIndexes().get( rowIndex );

        return markerIndex;
    }

    private void cancelTasks(){

        // cancel(true) may interrupt a running worker; finished tasks are left alone.
        if( addMarkersTask != null && addMarkersTask.getStatus() != AsyncTask.Status.FINISHED ){
            addMarkersTask.cancel( true );
        }
        if( markerLoadTask != null && markerLoadTask.getStatus() != AsyncTask.Status.FINISHED ){
            markerLoadTask.cancel( true );
        }
    }

    private void applySelectedMarkers( ) {
        // Turns individual taps into one region: the indexes are merged and sent to the
        // controller, and addRegion gets a plain Object as region, so no map shape is stored for
        // it.
        if( selectedMarkers != null && selectedMarkers.size() > 0 ){
            selectedIndexes.addAll( selectedMarkers );
            notifyRegionCreated( );
            addRegion( new Object( ), selectedMarkers );
            selectedMarkers.clear();
        }
    }

    private void initMapWidget(){
        // The order matters: resetState creates the icon sets before loadDefaultIcon uses
        // requestedIcons, and initToolbar finds the panel views that initListView and
        // initRegionSelector then reset.
        resetState();
        initPlugins();
        initToolbar();
        initViews();
        initPopover();
        initListView();
        initRegionSelector();
        if( model.getOverlayType() == OverlayType.MARKER ){
            loadDefaultIcon();
        }

    }
    private void applyMapType(View button){
        // Runs only when map-type selection left the button visible, since initToolbar sets it to
        // GONE otherwise.
        if( button == null || map == null ){
            return;
        }
        if( button.getVisibility() == View.GONE ){
            return;
        }
        int type = model.getMapType();
        map.setMapType( type );
        setMapTypeIcon( button );
        button.setVisibility( View.VISIBLE );
    }

    private void clearMarkers( ){
        if( markers != null && markers.size() > 0 ){
            for( Marker curMarker : markers ){
                curMarker.remove();
            }
            markers.clear();
        }
    }
    private boolean isControllerInvalid(){
        // Casts the controller's model to ReportDocument and reports whether it is no longer
        // valid.
        return !( (ReportDocument) getController().getModel() ).isValid();
    }

    private void updateMarkerIcons(){
        // Passing a null bitmap makes applyIconToMarkers use the cached reduced entry; URLs not
        // yet loaded return early and keep their waiting list.
        if( iconMarkerIndexes == null || iconMarkerIndexes.size() == 0 ){
            return;
        }
        if( markers == null || markers.size() == 0 ){
            return;
        }

        for( Map.Entry<String,List<Integer>> entry : iconMarkerIndexes.entrySet() ){
            applyIconToMarkers( entry.getKey(), (Bitmap) null );
        }

    }

    private void moveToLocation(final float zoomLevel, final GoogleMap.CancelableCallback mapCallback ){
        // Repeated requests are ignored until mapMoving is cleared by a touch-driven camera change
        // or by animateToBounds finishing.
        if( mapMoving ){
            return;
        }

        final float zoom =  map.getCameraPosition().zoom;

        // A zoom level of 0 or less keeps the current zoom: with level 0 at zoom 12 the camera
        // moves to the location at zoom 12.
        final float toZoom = zoomLevel > 0 ? zoomLevel : zoom;

        mapFragment.setMapIsTouched(false);
        LocationServices.getFusedLocationProviderClient(getContext()).getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                lastLocation = location;

                // No known last location shows the settings dialog with answer code 2, which
                // onPositive turns into opening the location settings.
                if( lastLocation == null ){
                    ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.newInstance(R.string.mapPermissionDenied,
                            R.string.mapPermissionDeniedMessage, R.string.openSettings, R.string.cancel,
                            2);
                    dialogFragment.setListener(MapWidget.this);
                    dialogFragment.show(documentActivity.getSupportFragmentManager(), "alertDialog");
                    return;
                }
                map.setMyLocationEnabled(true);

                Math.min( mapFragment.getWidth(), mapFragment.getHeight() );


                LatLng latLng = new LatLng( lastLocation.getLatitude(),
                        lastLocation.getLongitude() );

                // The map's own location button is turned off; the toolbar's locationButton is
                // used instead.
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.animateCamera( CameraUpdateFactory.newLatLngZoom( latLng , toZoom ), new GoogleMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
                        if( mapCallback != null ){
                            mapCallback.onCancel();
                        }
                    }

                    @Override
                    public void onFinish() {
                        // After arriving, the location icon turns active and refreshSearch asks
                        // for data in the new visible area.
                        locationButton.setImageDrawable( getResources().getDrawable( R.drawable.locationIconActive ) );
                        refreshSearch();
                        mapMoving = true;
                        if( mapCallback != null ){
                            mapCallback.onFinish();
                        }
                    }
                });

            }
        }).addOnFailureListener( new OnFailureListener() {
            @Override
            public void onFailure( Exception e ){
                ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.newInstance( R.string.mapPermissionDenied,
                        R.string.mapPermissionDeniedMessage , R.string.openSettings, R.string.cancel,
                        2 );
                dialogFragment.setListener( MapWidget.this );
                dialogFragment.show( documentActivity.getSupportFragmentManager(), "alertDialog" );
            }
        } );

    }

    private void animateToBounds(final GoogleMap.CancelableCallback callback ) {

        // Padding is 5% of the shorter side, rounded down: a 1080×1920 fragment gets 54 px; the
        // animation takes 300 ms.
        int width  = mapFragment.getWidth();
        int height = mapFragment.getHeight();
        int minPadding = (int) Math.floor( Math.min(width, height) * 0.05 );

        map.animateCamera(
                CameraUpdateFactory.newLatLngBounds( getLatLngBounds(), width, height, minPadding ),
                300,
                new GoogleMap.CancelableCallback(){
                    @Override
                    public void onCancel(){
                        if( callback != null ){
                            callback.onCancel();
                        }
                    }

                    @Override
                    public void onFinish(){

                        // After the bounds animation, the map no longer counts as moving to a
                        // location, so moveToLocation works again.
                        mapMoving = false;
                        resetLocationIcon();
                        if( callback != null ){
                            callback.onFinish();
                        }
                    }
                });

    }

    /**
     * This will update the zoom hint on the info panel.
     */
    private void updateZoomHint(){
        // The checks run in order and each later match overwrites the text, so the offline message
        // wins over the zoom message, and zoom below 5 wins over the default.
        if( map == null || infoLayout == null ){
            return;
        }
        ( (TextView) infoLayout.findViewById( R.id.searchHint ) )
                .setText( R.string.searchThisArea );

        if( map.getCameraPosition().zoom < 5.0F ){
            ( (TextView) infoLayout.findViewById( R.id.searchHint ) )
                    .setText( R.string.zoomInToSearch );
        }

        if( !MstrApplication.getInstance().isOnlineAccessible() ){
            ( (TextView) infoLayout.findViewById( R.id.searchHint ) )
                    .setText( R.string.searchUnavailableOffline );

        }
    }

    /**
     * Hides controls which are not used while selecting markers one by one.
     */
    private void hideRegionControls(){
        // Map type controls are hidden while markers are picked one by one; the spinner is only
        // touched when there is more than one map type.
        if( regionButton != null && regionButton.getVisibility() == View.VISIBLE ){
            regionButton.setVisibility( View.GONE );
        }

        if( model.getMapTypeCount() > 1 ){
            if( mapTypeSpinner != null && mapTypeSpinner.getVisibility() == View.VISIBLE ){
                mapTypeSpinner.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Hides the info panel with an animation.
     */
    private void hideInfoLayout(){
        // The panel becomes INVISIBLE, not GONE, so it keeps its space in the layout.
        infoLayout.startAnimation( AnimationUtils.loadAnimation( context,
                R.anim.slideOut) );
        infoLayout.setVisibility( View.INVISIBLE );
    }

    /**
     *  Hides the region selector pane.
     */
    private void hideRegionSelector(){
        // Only a view that is not already GONE is changed.
        if( regionSelectorView != null && regionSelectorView.getVisibility() != View.GONE ){
            regionSelectorView.setVisibility( View.GONE );
        }
    }
    private void initPlugins(){
        // initMapFragment returns early if the view is not attached yet; an exception from
        // MapsInitializer is only logged.
        initMapFragment();
        try{
            MapsInitializer.initialize( context );
        }catch( Exception e ){
            Log.w( TAG, e.getMessage() );
        }
    }

    private void initRegionSelector(){
        regionDrawing = false;
        // The selector is created and added as a child once; later calls only make it INVISIBLE,
        // while the drawing flag is cleared every time.
        if( regionSelectorView == null ){
            this.regionSelectorView = new RegionDrawView( context );
            regionSelectorView.setVisibility( View.GONE );
            addView( regionSelectorView );
        }else{
            regionSelectorView.setVisibility( View.INVISIBLE );
        }

    }
    private void initListView(){
        // The panel itself ends up visible while its scroll view, container and list are hidden.
        if( markerPanel == null ){
            markerPanel = (RelativeLayout) findViewById( R.id.regionPanel );
        }
        markerPanel.setVisibility( View.INVISIBLE );

        if( markerScrollView == null ){
            markerScrollView = (ScrollView) markerPanel.findViewById( R.id.regionScrollView );
            markerContainer = (LinearLayout) markerScrollView.getChildAt( 0 );
        }else{
            markerContainer.removeAllViews();
            markerContainer.setVisibility( View.GONE );
            markerScrollView.setVisibility( View.GONE );
        }

        if( listContainer == null ){
            listContainer = (LinearLayout) markerPanel.findViewById( R.id.regionListContainer );
        }
        listContainer.setVisibility( View.GONE );
        markerPanel.setVisibility( View.VISIBLE );

        if( listView == null ){
            listView = (ListView) findViewById( R.id.regionList );
        }
        listView.setVisibility( View.GONE );
    }

    private void initPopover(){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE );
        // The toast text is changed later through R.id.toastText inside promptLayout by the show
        // methods and refreshSearch.
        promptLayout = (LinearLayout) inflater.inflate(
                R.layout.mapToast,
                (ViewGroup) findViewById(R.id.toastRoot ) );

            popupWindow = new ToastMaker( context.getApplicationContext() );
            popupWindow.setGravity( 17, 0, 0 );
            popupWindow.setDuration( 0 );
            popupWindow.setView( promptLayout );

    }
    private void initToolbar(){

        toolbarView = (ViewGroup) findViewById(R.id.mapToolbar);
        locationButton = (ImageButton) toolbarView.findViewById(R.id.locationButton );

        // The location button needs both the application restriction and the model setting;
        // otherwise it is removed from the layout.
        boolean showLocation = MstrApplication.getInstance().getRestrictions().isAllowed( RestrictedAction.LocationServices )
                && model.isLocationEnabled() ;

        if( showLocation ){
            locationButton.setImageDrawable( getResources().getDrawable(R.drawable.locationIcon ) );
            locationButton.setOnClickListener( locationClickListener );
        }else{
            locationButton.setVisibility( View.GONE );
        }

        regionHint = toolbarView.findViewById( R.id.regionDoneButton );
        regionSpinner = (Spinner) toolbarView.findViewById(R.id.regionSpinner );
        markerPanel = (RelativeLayout) findViewById( R.id.regionPanel );
        listContainer = (LinearLayout) markerPanel.findViewById( R.id.regionListContainer );
        listView = (ListView) findViewById( R.id.regionList );

        // Region tools appear only when the model enables region selection; otherwise the hint,
        // spinner, panel and list are all hidden.
        if( model.isRegionSelectionEnabled(getContext() )){
            markerPanel.setVisibility(View.INVISIBLE);
            regionHint.setVisibility(View.INVISIBLE);
            regionHint.setOnClickListener(regionClickListener);
            regionSpinner.setVisibility(View.VISIBLE);
            markerAdapter = new IconArrayAdapter(context,
                    R.layout.spinnerItem, regionTypeNames, R.array.regionToolIcons, R.layout.spinnerDropdownItem);
            regionAdapter = new IconArrayAdapter(context,
                    R.layout.spinnerItem, shortRegionTypeNames, R.array.shortRegionToolIcons, R.layout.spinnerDropdownItem);

            // The full tool list is used, so spinner positions match RegionTool ordinals for
            // onRegionSelected.
            regionSpinner.setAdapter(markerAdapter);
            resetRegionSpinner();
            regionSpinner.setOnItemSelectedListener( regionSelectedListener );

            markerPanel.setVisibility(View.INVISIBLE);
            if( markerScrollView == null ){
                markerScrollView = (ScrollView) markerPanel.findViewById( R.id.regionScrollView );
                markerContainer = (LinearLayout) markerScrollView.getChildAt( 0 );
            }else{
                markerContainer.removeAllViews();
                markerContainer.setVisibility( View.GONE );
                markerScrollView.setVisibility( View.GONE );
            }
            listContainer.setVisibility( View.GONE );
            markerPanel.setVisibility( View.VISIBLE );
        }else{
            regionHint.setVisibility( View.GONE );
            regionSpinner.setVisibility( View.GONE );
            markerPanel.setVisibility( View.GONE );
            listContainer.setVisibility( View.GONE );
        }
        listView.setVisibility( View.GONE );
        // The view with id mapTypeButton is kept in regionButton; it toggles the map type and is
        // hidden with the other controls during individual selection.
        regionButton = (Button) toolbarView.findViewById(R.id.mapTypeButton );

        mapTypeSpinner = (Spinner) toolbarView.findViewById( R.id.mapTypeSpinner );
        if( model.isMapTypeSelectionEnabled( this.getContext() ) ){
            regionButton.setOnClickListener(mapTypeClickListener);
            setupMapTypeSpinner();
        }else{
            regionButton.setVisibility( View.GONE );
            mapTypeSpinner.setVisibility( View.GONE );
        }
    }
    private void initViews(){
        infoLayout = (LinearLayout) findViewById( R.id.refreshSearchPanel );
        infoLayout.setOnClickListener(refreshClickListener);

        pager = (DragViewPager) findViewById( R.id.infoPager );
        pager.setController(getController().getMapHelper());
        getController().getMapHelper().setPager(pager);
        // The pager shares the controller's map helper, and this widget listens for page changes
        // so swiping selects markers.
        pager.getPagerAdapter().getListeners().addListener(MapWidget.this);

        // The Google API client for LocationServices is connected here and disconnected in
        // clearHighlight; its callbacks in this class do nothing.
        mapLoader = new GoogleApiClient.Builder( context )
                .addApi( LocationServices.API )
                .addConnectionCallbacks( this )
                .addOnConnectionFailedListener( this )
                .build();

        if( ! mapLoader.isConnected() && ! mapLoader.isConnecting() ){
            mapLoader.connect();
        }

    }

    // reloads the marker icons for the selected map type entry
    private void refreshMarkers(int rtItemIndex){

        // Skipped while AddMarkersTask runs, or when there are no markers to restyle.
        if( refreshBlocked ){
            return;
        }
        if( markers == null || markers.size() == 0 ){
            return;
        }
        model.setSelectedMetricIndex(rtItemIndex);
        // Only one MarkerLoadTask runs at a time; an unfinished one is cancelled before the new
        // one starts.
        if( markerLoadTask != null && markerLoadTask.getStatus() != AsyncTask.Status.FINISHED ){
            markerLoadTask.cancel( true );
        }
        markerLoadTask = new MarkerLoadTask();
        ArrayList<Marker> param = null;
        markerLoadTask.execute( param );

    }

    private void deselectMarker(Integer index){

        // getMarkerAt returns null for an index out of range, and refreshMarkerStyle skips null
        // entries, so such an index only clears selectedMarkerIndex.
        Marker marker = getMarkerAt( index );

        List<Marker> markers = new ArrayList<Marker>();

        markers.add( marker );
        refreshMarkerStyle( markers,false );
        selectedMarkerIndex = null;

    }
    // apply selected marker selection style
    private void refreshMarkerStyle(List<Marker> markers, boolean selected) {

        // Each marker's title gives its index, and getRowForIndex gives the row; both go to
        // buildMarkerStyle with the selection flag.
        if( markers == null || markers.size() == 0 ){
            return;
        }
        Integer index;
        int pos;

        for( Marker marker : markers ){
            if( marker == null ){
                continue;
            }
            index = Integer.valueOf( marker.getTitle() );
            pos = index;
            marker.setIcon( buildMarkerStyle( index, model.getRowForIndex( pos ), selected ) );
        }

    }

    // builds the icon of a marker from the overlay type, the row and the selection state
    private BitmapDescriptor buildMarkerStyle(Integer index,  Integer rowIndex, Boolean selected) {

        // Bubbles get a model-built icon; plain markers use the icon cell's image path or the
        // default URL, enlarged when selected and reduced otherwise; other overlay types get no
        // specific icon.
        BitmapDescriptor icon;
        String imageUrl;
        Cell cell = model.getIconCell( rowIndex );
        switch( model.getOverlayType() ){
            case BUBBLE:
                icon = model.getBubbleIcon( cell, selected );
                break;
            case MARKER:
                if( model.hasIconAttribute() ){
                    // data type 4 holds an image path
                    if( cell != null && 4 == cell.getType() ){
                        imageUrl = cell.getValue();
                    }else{
                        imageUrl = model.getDefaultIconUrl();
                    }
                }else{
                    imageUrl = model.getDefaultIconUrl();
                }
                if( selected ){
                    icon = BitmapCache.getInstance().getEnlargedEntry( imageUrl );
                }else{
                    icon = BitmapCache.getInstance().getReducedEntry( imageUrl );
                }

                // On a cache miss, isIconRequested either puts a device drawable in the cache (so
                // a second lookup succeeds) or queues a download, in which case the default marker
                // is used until applyIconToMarkers replaces it.
                if( icon == null && isIconRequested( imageUrl, rowIndex ) ){
                    if( selected ){
                        icon = BitmapCache.getInstance().getEnlargedEntry( imageUrl );
                    }else{
                        icon = BitmapCache.getInstance().getReducedEntry( imageUrl );
                    }
                }
                break;
            default:
                icon = null;
                break;
        }

        // Every overlay type gets some icon back; BitmapDescriptorFactory.defaultMarker() stands in when nothing was found.
        if( icon == null ){
            icon = BitmapDescriptorFactory.defaultMarker();
        }

        return icon;
    }

    public void initMapFragment(){
        // Runs only when attached and only once per widget, since mapListFragment is checked
        // first.
        if( !attached ){
            return;
        }
        if( mapListFragment != null ){
            return;
        }
        mapListFragment = new CallbackFragment();
        mapListFragment.setListener( this );
        // The CallbackFragment is added into the container with this widget's unique id, and this
        // widget is set as its listener.
        documentActivity.getSupportFragmentManager().beginTransaction()
                .add( mapFragment.getId(), mapListFragment )
                .commit();
        if( gMapFragmentIds == null ){
            gMapFragmentIds = new ArrayList<Integer>();
        }
        gMapFragmentIds.add( mapFragment.getId() );

    }

    // hands out view ids below 0x00FFFFFF, wrapping around to 1
    private static int nextViewId(){
        // Compare-and-set loop, safe for concurrent callers: the counter starts at 100 so the
        // first id is 100, and when it holds 0x00FFFFFF that value is returned and the counter
        // goes back to 1.
        for( ;; ){
            final int result = idCounter.get();
            int newValue = result + 1;
            if( newValue > 0x00FFFFFF ){
                newValue = 1;
            }
            if( idCounter.compareAndSet( result, newValue ) ){
                return result;
            }
        }
    }

    private void requestIcon( String iconUrl, int index ){
        // Failed URLs are not tried again, so their markers keep the default icon.
        if( failedIcons.contains( iconUrl ) ){
            return;
        }
        // The first request for a URL creates its waiting list and starts the load; later requests
        // only add their index.
        if( iconMarkerIndexes.get( iconUrl ) == null ){
            iconMarkerIndexes.put( iconUrl, new ArrayList<Integer>() );
            loadIcon( iconUrl );
        }
        iconMarkerIndexes.get( iconUrl ).add(index);
    }

    private void postRegionResult(final Object region, final Object overlay){
        if( region == null ){
            return;
        }
        // Runs on the UI thread after the current draw; a shape that contains no positions is
        // removed from the map.
        post( new Runnable() {
            @Override
            public void run( ) {
                try{
                    if( region instanceof Circle ){
                        selectedMarkers = GeoUtils.indicesWithinRadius( model.getLatLngs( ), (Circle) region );
                        if( selectedMarkers.size( ) == 0 ){
                            ( (Circle) region ).remove( );
                        }
                    } else if( region instanceof Polygon ){
                        selectedMarkers = GeoUtils.indicesInsidePolygon( model.getLatLngs( ), (Polygon) region );
                        if( selectedMarkers == null || selectedMarkers.size( ) == 0 ){
                            ( (Polygon) region ).remove( );
                        }
                    }
                    if( selectedMarkers != null && selectedMarkers.size( ) > 0 ){
                        Log.i( TAG, "total markers in region = " + selectedMarkers.size( ) );
                        selectedIndexes.addAll( selectedMarkers );
                        notifyRegionCreated( );
                        addRegion( region, overlay );
                        selectedMarkers.clear( );
                    }else{
                        // Steps the selector's colour back, undoing the change made at
                        // ACTION_DOWN, since no region was recorded.
                        regionSelectorView.previousRegionColor();
                    }
                }
                catch(Exception e){
                    AppLog.ignore(e);
                }

            }
        } );
    }

    /**
     * Returns the bounds of the markers, widened by half a degree on each side
     * once a bounds builder exists.
     */
    private LatLngBounds getLatLngBounds(){

        // With no positions the bounds come from GeoUtils defaults; a builder widens its bounds by
        // 0.5 degrees each way, so a north-east corner of (10, 20) becomes (10.5, 20.5).
        LatLngBounds bounds;

        if( model.getLatLngs() == null || model.getLatLngs().size() == 0 ){
            bounds = GeoUtils.defaultBounds();
        }else{
            if( boundsBuilder != null ){
                bounds = boundsBuilder.build();
                LatLng northEast = bounds.northeast;

                double increment = 0.5;
                boundsBuilder
                        .include(new LatLng(northEast.latitude + increment, northEast.longitude + increment));
                LatLng southWest = bounds.southwest;
                boundsBuilder.include( new LatLng( southWest.latitude - increment, southWest.longitude - increment ) );
                bounds = boundsBuilder.build();
            }else{
                bounds = GeoUtils.boundsOf(model.getLatLngs());
            }
        }


        return bounds;
    }
    /**
     * Returns the LatLng where the pager's anchor line crosses the south-west side of the bounds.
     */
    private LatLng toLatLng(LatLngBounds bounds ){
        // Converts the corners to screen points and sets the south-west y to north-east y +
        // south-west y × anchor percent / 100: with 0, 1000 and 40 % this gives y 400.
        Projection proj = map.getProjection();
        Point northeastPoint = proj.toScreenLocation( bounds.northeast );
        Point southwestPoint = proj.toScreenLocation( bounds.southwest );
        southwestPoint.y = northeastPoint.y
                + southwestPoint.y * pager.getanchorPercent() / 100;

        return proj.fromScreenLocation( southwestPoint );
    }

    private void refreshSearch(){
        Log.i(TAG, "refreshSearch");
        // Runs only for dynamic-label maps; offline or zoomed out below 5, only a toast is shown.
        if( !model.isDynamicLabels() ){
            return;
        }
        adjustBottomMargin( padding * -1 );
        if( promptLayout == null ){
            initPopover();
        }
        if( ! MstrApplication.getInstance().isOnlineAccessible() ){
            hideInfoLayout();

            ( (TextView) promptLayout.findViewById( R.id.toastText ) )
                    .setText( R.string.offlineSearchMessage );

            popupWindow.show();
            return;
        }
        if( map.getCameraPosition().zoom < 5.0F ){

            ( (TextView) promptLayout.findViewById( R.id.toastText ) )
                    .setText( R.string.zoomInMessage );

            popupWindow.show();
            return;
        }
        Log.d(TAG, "update prompt answer to redo search now");
            Commander.setOverlayForDisableType(
                    getController().getCommander().getActivity(),
                    Commander.DisableType.EnumDisableTypeExecuteManipulation );
            // The visible area goes to the commander as four numbers: far-left latitude and
            // longitude, then near-right latitude and longitude.
            List<Double> coords = new ArrayList<Double>( 4 /* size */);

            VisibleRegion visibleRegion = map.getProjection().getVisibleRegion();
            coords.add(Double.valueOf(visibleRegion.farLeft.latitude));
            coords.add(Double.valueOf(visibleRegion.farLeft.longitude));
            coords.add(Double.valueOf(visibleRegion.nearRight.latitude));
            coords.add(Double.valueOf(visibleRegion.nearRight.longitude));

            getController().getCommander().applyDoubles( coords );
            // Marks the markers for a rebuild and removes the current ones, so the next
            // addMarkersToMap starts from an empty map.
            resetMarkers = true;
            clearMarkers();
            hideInfoLayout();
            pager.getController().reset();
            selectedMarkerIndex = null;

    }

    private void setMapTypeIcon(View button) {
        // 1 and 2 are GoogleMap's normal and satellite types; other types leave the background as
        // it is.
        int type = map.getMapType();
        switch( type ){
        case 1:
            button.setBackgroundResource( R.drawable.mapTypeNormal );
            break;
        case 2:
            button.setBackgroundResource( R.drawable.mapTypeSatellite );
            break;
        }
    }

    private void toggleMapType(View button) {
        // Switches between normal (1) and satellite (2); any other type, such as terrain (3), is
        // left unchanged.
        int type = map.getMapType();
        if( type != 1 ){
            if( type == 2 ){
                map.setMapType( 1 );
            }
        }else{
            map.setMapType( 2 );
        }
        setMapTypeIcon( button );
    }

    private void onRegionSelected(int position, long rowId){
        // The spinner position is taken as a RegionTool ordinal.
        RegionTool selectedType = RegionTool.values()[ position ];
        if( selectedType == RegionTool.DELETE ){
            // Delete removes every region and then highlights the element of the first stored row
            // at the target or default unit, as if that cell were selected.
            clearRegions();

            resetRegionSpinner();

            if( model == null ){
                return;
            }
            int nodeRtIndex = model.getRowIndexes().get( 0 );
            Row row = ( (ReportDocument) getController().getModel() ).getGridData().getRow( nodeRtIndex );
            if( row == null ){
                return;
            }
            int index = row
                    .getCell( model.hasTargetUnit() ? model.getHighlightIndex() : model
                            .getDefaultUnitIndex() )
                    .getElementIndex();
            getController().handleCellSelect( GridAxisModel.AxisType.EnumAxisTypeRow, index, false );
            return;

        }else{
            regionSelectorView.setRegionSelector( position );
            if( selectedType != RegionTool.SELECT ){

                // Drawing tools turn on touch capture; individual selection also hides the map
                // controls and the selector, locks the spinner and shows the done hint.
                regionDrawing = true;
                showRegionView();
                if( regionSelectorView.getRegionSelector( ) == RegionTool.INDIVIDUAL ){
                    hideRegionControls( );
                    hideRegionSelector( );
                    regionSpinner.setEnabled(false);
                    regionHint.setVisibility( View.VISIBLE );
                }

            }else{
                hideRegionSelector( );
                regionDrawing = false;
            }
        }
    }

    private void showRegionView(){
        if( regionSelectorView == null ){
            initRegionSelector();
        }
        // bringToFront puts the selector above the map so it receives the stroke.
        if( regionSelectorView.getVisibility() != View.VISIBLE ){
            regionSelectorView.bringToFront();
            regionSelectorView.setVisibility( View.VISIBLE );
        }
    }

    // Looks for the icon among the device's drawables first and queues a download otherwise.
    // Returns true only when the icon was found on the device and put in the cache.
    private boolean isIconRequested(String iconUrl, int index) {
        // Device drawables are looked up by the URL's last segment, e.g. "a/b/pin.png" gives
        // "pin.png"; a segment already looked up goes straight to requestIcon.
        String parts[] = iconUrl.split( "/" );
        String redisp = parts[ parts.length - 1 ];

        if( requestedIcons.contains( redisp ) ){
            requestIcon( iconUrl, index );
        }else{
            Bitmap newIcon = null;
            Drawable drawable = DeviceUtils.loadDrawableFor(redisp, getContext());
            if (drawable != null) {
                newIcon = ((BitmapDrawable) drawable).getBitmap();
            }
            if (newIcon != null) {
                BitmapCache cache = BitmapCache.getInstance();
                cache.addBitmap(iconUrl, newIcon);
                return true;
            }
            requestedIcons.add(redisp);
            requestIcon(iconUrl, index);
        }
        return false;
    }

    private void loadDefaultIcon(){
        String iconUrl = model.getDefaultIconUrl();
        // An empty default URL is skipped; otherwise the device drawable is cached under the URL,
        // or a load starts.
        if( !iconUrl.equals( "" ) ){
            Drawable drawable = DeviceUtils.loadDrawableFor(iconUrl, getContext());
            Bitmap newIcon = null;
            if (drawable != null) {
                newIcon = ((BitmapDrawable) drawable).getBitmap();
            }
            if (newIcon == null) {
                requestedIcons.add(iconUrl);
                loadIcon(iconUrl);
            } else {
                BitmapCache cache = BitmapCache.getInstance();
                cache.addBitmap(iconUrl, newIcon);
            }
        }
    }
    // loads an icon from a local drawable or from the content cache
    private void loadIcon(final String iconUrl) {
        // Null, empty and already-loading URLs are skipped; a local file is applied directly,
        // otherwise ContentCache loads it and calls onSuccess or onFailed on this widget.
        if (iconUrl == null ) {
            return;
        }
        if( iconUrl.length() == 0 ){
            return;
        }
        if( loadingIcons.contains( iconUrl ) ){
            return;
        }
        loadingIcons.add( iconUrl );
        Drawable drawable = FileUtils.loadDrawable(iconUrl);
        if (drawable != null) {
            applyIconToMarkers(iconUrl, ((BitmapDrawable) drawable).getBitmap());
        }else {
            ImageResource res = new ImageResource(iconUrl, null);
            ContentCache.getInstance().load(res, this);
        }
	}
	private void showLoadingText( ){
        // Each show method builds the popover on first use and then sets the toast text before
        // showing it.
        if( popupWindow == null ){
            initPopover( );
        }
        ((TextView) promptLayout.findViewById( R.id.toastText ) )
                .setText( R.string.noAreaData );
        popupWindow.show( );
    }
	private void showRegionError( ){
        if( popupWindow == null ){
            initPopover( );
        }
        ((TextView) promptLayout.findViewById( R.id.toastText ) )
                .setText( R.string.mapMemoryLimitReached );
        popupWindow.show( );
    }
	private void showLocationFailedText( ){
        if( popupWindow == null ){
            initPopover( );
        }
        ((TextView) promptLayout.findViewById( R.id.toastText ) )
                .setText( R.string.noMarkersAvailable );
        popupWindow.show( );
    }
	private void clearRegions( ) {
        // Regions are removed from last to first so the remaining indexes stay valid while the
        // list shrinks.
        for( int i = regions.size() - 1; i >= 0; i-- ){
            removeRegionAt( i );
        }
        clearSelectedIndexes();
        clearRegionState();
        regionSelectorView.resetRegionColor( );
    }

    private void removeRegionAt( int position ) {
        if( regions == null ){
            return;
        }
        // Returns when the position is greater than the list size.
        if( regions.size() < position ){
            return;
        }
        RegionOverlay regionOverlay = regions.get( position );
        removeRegionItem(regionOverlay);
    }

    private void removeRegionItem(RegionOverlay overlay) {

        regions.remove(overlay);

        disposeRegion(overlay);
    }

    private void disposeRegion( RegionOverlay overlay ){
        // Only circles and polygons are map shapes; individual selections hold a plain Object, so
        // there is nothing to remove.
        if( overlay.getData() instanceof Circle ){
            Circle circle = (Circle) overlay.getData();
            circle.remove();
        }else if( overlay.getData() instanceof Polygon ){
            Polygon polygon = (Polygon) overlay.getData();
            polygon.remove();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back with a highlighted marker is consumed and handled like a map tap: the info window
        // toggles and the marker is deselected.
        if ((keyCode == KeyEvent.KEYCODE_BACK)  && selectedMarkerIndex != null ){
            onMapClicked( );
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

	public void addMarkersToMap( ViewController.ControllerVisitor localMarkerSelectListener ){
        Log.i(TAG, "addMarkersToMap reset = " + resetMarkers );
        // A reset clears regions, map objects, the marker list and the model data before new
        // markers are built.
        if( resetMarkers ){
            if( map != null ){
                clearRegions( );
                map.clear();
            }
            if( markers != null ){
                markers.clear();
            }
            model.clearData();
        }
		markerSelectListener = localMarkerSelectListener;

		// The first call posts task creation to the UI thread; later calls restart the task only
		// when a reset is pending, otherwise nothing restarts.
		if ( addMarkersTask == null ){
            post( new Runnable() {
                @Override
                public void run() {
                    try{
                        addMarkersTask = new AddMarkersTask();
                        addMarkersTask.execute( new Void[] { null } );
                    }catch(Exception e){
                        AppLog.ignore(e);
                    }
                }
            } );
		}else if( resetMarkers ) {
			if ( addMarkersTask.getStatus( ) != AsyncTask.Status.FINISHED ) {
				addMarkersTask.cancel( true );
			}
			addMarkersTask = null;
			addMarkersTask = new AddMarkersTask( );
			addMarkersTask.execute( new Void[] { null } );
		}

	}

	protected void addRegion( Object region, Object overlay ){
		// Records the current selectedMarkers with the selector's colours, so callers clear that
		// list only after this call.
		Integer[] markers = new Integer[ selectedMarkers.size( ) ];
		RegionOverlay regionOverlay = new RegionOverlay( region,
				selectedMarkers.toArray( markers ),
				regionSelectorView.getRegionFillColor( ),
				regionSelectorView.getRegionStrokeColor( ),
				overlay );
		// Individual selections get a fixed icon in place of the drawn stroke's bitmap.
		if( regionSelectorView.getRegionSelector( ) == RegionTool.INDIVIDUAL ){
			regionSelection = BitmapFactory.decodeResource( getResources(), R.drawable.individualRegionIcon );
		}
		regionOverlay.setBitmap( regionSelection );

		LatLng[] bounds = null;
		if( regionRect != null ){
			// Corners go in the order top-left, top-right, bottom-left, bottom-right, converted
			// from screen pixels with the current projection.
			bounds = new LatLng[] {	map.getProjection( ).fromScreenLocation( new Point ( (int) regionRect.left,
					(int) regionRect.top ) ),
					 map.getProjection( ).fromScreenLocation( new Point ( (int) regionRect.right,
							(int) regionRect.top ) ),
					 map.getProjection( ).fromScreenLocation( new Point ( (int) regionRect.left,
									(int) regionRect.bottom ) ),
					 map.getProjection( ).fromScreenLocation( new Point ( (int) regionRect.right,
												(int) regionRect.bottom ) ) };
		}
		regionOverlay.setPoints( bounds );
		// The first region gets index 1, matching setRegionMarkersUnselected, which reads
		// regions.get(index - 1).
		regionOverlay.setIndex( regions.size( ) + 1 );
		regions.add( regionOverlay );
	}

	public List<Integer> getPosToMarkerIndexList() {
		return posToMarkerIndexList;
	}

	public Set<Integer> getSelectedMarkerIndexes(){
        return selectedIndexes;
    }

	public int getTotalSelectedMarkers() {
		if( selectedIndexes == null ){
			return 0;
		}
		return selectedIndexes.size( );
	}

	/**
	 * A touch always asks for a marker rebuild; the panel and pager are reset first so old info is
	 * not shown over new data.
	 */
	public void onMapTouched( final ViewController.ControllerVisitor localMarkerSelectListener ){

        if( map == null ){
            return;
        }
		resetMarkers = true;

		if( infoLayout != null && infoLayout.getVisibility() == View.VISIBLE
				) {
			hideInfoLayout();
		}
		if( pager != null && pager.getVisibility() == View.VISIBLE){
            pager.getController().reset();
		}
		addMarkersToMap( localMarkerSelectListener );
	}

    public void onMapClicked( ){
        Log.i(TAG, "on map clicked");
        // When the pager is not at its anchor, the panel's margin is reduced by padding before the
        // info window toggles.
        if ( !pager.isAtAnchor( ) ){
            adjustBottomMargin( padding * -1 );
        }
        pager.toggleInfoWindow();

        if( selectedMarkerIndex != null ){
            deselectMarker(selectedMarkerIndex);
        }
        // The controller stops routing map events to the info window.
        getController().unregisterMapListener();

    }

    /**
     * Stores the map, applies the model's map type, registers camera, marker, click and info
     * window handlers, turns off rotation, then renders.
     */
    @Override
	public void onMapReady( GoogleMap map ) {
        Log.i(TAG, "onMapReady called. map=" + map);
		this.map = map;
		applyMapType(regionButton);
		this.map.setOnCameraChangeListener(cameraListener);
		this.map.setOnMarkerClickListener( markerClickListener );
		this.map.getUiSettings().setRotateGesturesEnabled( false );
		this.map.setInfoWindowAdapter( infoWindowAdapter );
		this.map.setOnMapClickListener( mapClickListener );

		renderMap();
	}

	// render whether map markers, bubbles or regions based on
	// widget configuration and row model
	private void renderMap() {

        // Nothing is drawn for an invalid document; when the estimated memory for this size cannot
        // be allocated, an error toast is shown in place of markers.
        if( isControllerInvalid() ){
			Log.i( TAG, "rwNode is not valid. No markers available" );
			return;
		}
		Log.i( TAG, "rwNode is valid." );

        float memoryCost = (float) model.estimateMemoryCost( getWidth(), getHeight() );
        if( !MemoryUtils.canAllocate(context, memoryCost)  ){
            Log.i( "MemoryGovernor", "Map hit memory limit and is prevented from rendering."  );
            showRegionError();
        }else{
            addMarkersToMap( null );
        }

    }
	private void setupMapTypeSpinner( ){
        if( mapTypeSpinner == null ){
            return;
        }
		// A single map type needs no spinner.
		if( model.getMapTypeCount() < 2 ){
			mapTypeSpinner.setVisibility( View.GONE );
			return;
		}
		mapTypeSpinner.setVisibility( View.VISIBLE );
		TextArrayAdapter adapter = new TextArrayAdapter( context,
				R.layout.spinnerItem, model.getMapTypeNames(),
				R.layout.spinnerTextDropdownItem);
		mapTypeSpinner.setAdapter( adapter );
		mapTypeSpinner.setOnItemSelectedListener( mapTypeSelectedListener );
	}

    private void requestLocationPermission(){
        // Needs the current activity; the callback is also registered with the activity so it is
        // reached when several widgets ask for location permission.
        final MstrBaseActivity a = (MstrBaseActivity) MstrApplication.getInstance()
                .getCurrentActivity();
        if( a == null ){
            return;
        }
        PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                moveToLocation(model.getLocationZoom(), null);
            }

            @Override
            public void onPermissionDenied() {
                ConfirmDialogHelper.show( a, null, new ConfirmDialogHelper.DialogCallback() {
                    @Override
                    public void onConfirm( AlertDialog dialog ){
                        PermissionHelper.openAppSettings( a );
                    }
                }, a.getString( R.string.locationPermissionRequired ) );
            }
        };
        a.addPermissionsForMultiWidgets( callback );
        PermissionHelper.requestPermissions( a, new String[]{
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"},
                101,
                callback, false );

    }

	private void selectMarkerDelayed(final Integer deltaIndex){
        // The marker is looked up now and aligned later on the handler, after the page change has
        // been handled.
        final Marker marker = getMarkerAt( deltaIndex  );
        handler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    alignMarkerToTop( marker );
                }catch(Exception e){
                    AppLog.ignore(e);
                }
            }
        } );
    }

	// save the marker index in the map widget property before showing the layout
	private void selectMarkerAndSave(Integer index) {

		// Styles the marker as selected and records its index without showing any info.
		Marker marker = getMarkerAt( index );

		List<Marker> markers = new ArrayList<Marker>();
		markers.add( marker );
		refreshMarkerStyle( markers,true );
		selectedMarkerIndex = index;

	}

    private Marker getMarkerAt( int position ){
        // Returns null for an empty list or an index outside it, e.g. 5 when there are 5 markers.
        if( markers != null && markers.size() != 0 && position >= 0 && position < markers.size() ){
            return markers.get( position );
        }
        return null;
    }

    private void alignMarkerToTop( final Marker marker  ){
        Log.i( TAG, "align marker to top index" );
        if( marker == null ){
            return;
        }
        // Markers already inside the usable area are left alone.
        if( !isOutOfBounds( marker ) ){
            return;
        }

        if( pager.isAtAnchor() ){
            Projection projection = map.getProjection();
            if( projection == null ){
                return;
            }

            VisibleRegion vr = projection.getVisibleRegion();

            if( vr == null ){
                return;
            }

            // note: since latlng is in world coordinates we need to do projection to get it into
            // screen coordinates.
            Point ptOnScreen  = projection.toScreenLocation( map.getCameraPosition().target );
            Point centerMarker = projection.toScreenLocation( marker.getPosition() );
            Point bottomLeft = projection.toScreenLocation( vr.farLeft );
            Point bottomRight = projection.toScreenLocation( vr.nearRight );

            // With farLeft (0, 0), nearRight (1080, 1600) and anchor 50 %, bottomMarker is 800 and
            // the target point is (540, 600); if the camera centre is at y 800, offsetY is 200.
            int bottomMarker = bottomLeft.y + bottomRight.y * pager.getanchorPercent() / 100;
            Point centerNew  = new Point( (int) ( ( bottomLeft.x + bottomRight.x ) * 0.5 ),
                    (int) ( ( bottomLeft.y + bottomMarker ) * 0.75 ) );
            int offsetY      = ptOnScreen.y - centerNew.y;


            // Moving the camera to the marker's point shifted by offsetY leaves the marker offsetY
            // pixels above the centre, clear of the anchored pager.
            Point ptAligned = new Point( centerMarker.x, centerMarker.y + offsetY );
            // create new camera updates and perform the map operation.
            projection.fromScreenLocation( ptAligned );
            final CameraUpdate update = CameraUpdateFactory.newLatLng( projection.fromScreenLocation( ptAligned ) );

            post( new Runnable() {
                @Override
                public void run( ) {
                    try{
                        map.animateCamera(update);
                    }catch(Exception e){
                        AppLog.ignore(e);
                    }
                }

            } );
        }else{
            // Without an anchored pager the camera simply centres on the marker.
            post( new Runnable() {
                @Override
                public void run( ) {
                    try{
                        map.animateCamera(CameraUpdateFactory.newLatLng( marker.getPosition() ));
                    }catch(Exception e){
                        AppLog.ignore(e);
                    }
                }
            } );
        }
    }

    public void onPopoverDismissed(){
        Log.i(TAG, "popover dismissed");
        // Deselects the highlighted marker and, for a map layer, stops routing map events to the
        // info window.
        if( selectedMarkerIndex != null ){
            deselectMarker(selectedMarkerIndex);
            selectedMarkerIndex = null;
        }
        if( getController().isHasMapLayer() ){
            getController().unregisterMapListener();

        }
    }

    public boolean toggleRegionSelection(Marker marker){
        // Taps are taken as selection toggles only while the individual tool is active.
        if( regionSelectorView.getRegionSelector() != null
                && regionSelectorView.getRegionSelector() == RegionTool.INDIVIDUAL ){
            toggleMarkerSelection( marker );

            return true;
        }
        return false;
    }

    private void toggleMarkerSelection( Marker marker ){
        int pos = Integer.parseInt( marker.getTitle() );
        // remove(Integer) removes by value, not by list position; the removal result decides
        // whether the marker is styled as selected or unselected.
        boolean removed = selectedMarkers.remove( Integer.valueOf( pos ) );
        List<Marker> markers = new ArrayList<Marker>();
        markers.add( marker );
        refreshMarkerStyle( markers,!removed );
        if( !removed ){
            selectedMarkers.add( pos );
        }
    }

    private boolean isOutOfBounds(Marker marker){
        if( map == null ){
            return false;
        }
        LatLngBounds visibleBounds = map.getProjection().getVisibleRegion().latLngBounds;
        if( pager.isAtAnchor() ){
            // make sure marker is in the bottom part of the area
            LatLngBounds bottomBounds = new LatLngBounds( toLatLng( visibleBounds ),
                    visibleBounds.northeast );
            return !bottomBounds.contains( marker.getPosition() );
        }
        return !visibleBounds.contains( marker.getPosition() );
    }

    private boolean selectMarker(Marker marker) {

        // A null marker is treated as handled without any change.
        if( marker == null ){
            return true;
        }

        Integer index = Integer.valueOf( marker.getTitle() ) ;

        if( toggleRegionSelection( marker ) ){
            return true;
        }
        // Tapping the highlighted marker deselects it; tapping another marker deselects the old
        // one first.
        if( selectedMarkerIndex != null ){
            if( (int) selectedMarkerIndex == index ){
                deselectMarker(selectedMarkerIndex);
                return true;
            }
            deselectMarker(selectedMarkerIndex);
        }

        selectedMarkerIndex = index;

        List<Marker> markers = new ArrayList<Marker>();


        markers.add( marker );
        refreshMarkerStyle( markers,true );

        if( getController().isHasMapLayer() ){

            // With a map layer, the controller shows its info window at the marker's screen point.
            Point pt = map.getProjection().toScreenLocation( marker.getPosition() );
            getController().showInfoWindowAt( marker, pt );
            getController().registerMapListener();

        }else{
            // A negative highlight index falls back to level 0.
            final int level = model.getHighlightIndex() >= 0 ? model.getHighlightIndex() : 0;

            int rtRowIndex = markerIndexOf(marker);
            if( getController().isRowAxisEnabled() ){
                Point pt = map.getProjection().toScreenLocation( marker.getPosition() );
                WidgetViewController widgetController = getController();
                // Row-axis selection passes a zero-size rectangle at the marker's screen point as
                // the anchor.
                widgetController.handleSelection( GridAxisModel.AxisType.EnumAxisTypeRow, rtRowIndex, level,
                        mapFragment, new Rect( pt.x, pt.y, pt.x, pt.y ), true, true );
                getController().showInfoWindow(
                        GridAxisModel.AxisType.EnumAxisTypeRow, level, infoWindowListener );
            }else{
                // Otherwise the map's own info window opens, and the row goes to the controller
                // only when it can expand at this level.
                marker.showInfoWindow();
                WidgetViewController widgetController = getController();
                if( widgetController.canExpand( GridAxisModel.AxisType.EnumAxisTypeRow,
                        rtRowIndex, level ) ){
                    Integer[] rowIndexes = new Integer[] { rtRowIndex };
                    getController().handleSelectionChange( GridAxisModel.AxisType.EnumAxisTypeRow,
                            rowIndexes, level );
                }
            }
        }

        return true;

    }

    // sends the rows of all selected markers to the controller
    private void notifyRegionCreated(){
        Log.i( TAG, "post region create" );
        // Every selected marker index is mapped to its stored row index, and the rows are sent
        // together; HashSet iteration gives no fixed row order.
        int level = model.getHighlightIndex() >= 0 ? model.getHighlightIndex() : 0;
        List<Integer> rowIndexes = new ArrayList<Integer>( selectedIndexes.size() );
        for( Integer index : selectedIndexes ){
            rowIndexes.add( Integer.valueOf( model.getRowIndexes().get( index.intValue() ) ) );
        }
        getController().handleSelectionChange( GridAxisModel.AxisType.EnumAxisTypeRow,
                rowIndexes.toArray( new Integer[ 0 ] ), level );
    }

    private void updateLocationButton( View view ){
        // Closes individual selection: hides the hint, unlocks the spinner, restores the controls,
        // turns the taps into a region and resets the tool.
        regionHint.setVisibility( View.GONE );
        regionSpinner.setEnabled( true );
        showControls();
        applySelectedMarkers();
        resetRegionSpinner();
    }

    private void resetLocationIcon(){
        locationButton.setImageDrawable( getResources().getDrawable( R.drawable.locationIcon ) );
    }

	@Override
	protected void dispatchDraw(Canvas canvas) {

        super.dispatchDraw(canvas);

        // Runs only after a drawing stroke ended (regionReady set on ACTION_UP); the first and
        // last points act as start and end.
        if( !regionDrawing || !regionReady ){
            return;
        }
        final ArrayList<Point> points = regionSelectorView.getPoints();
        if( points == null || points.size() == 0 ){
            return;
        }

        Point start = points.get( 0 );
        Point end = points.get( points.size() - 1 );
        regionStart = map.getProjection().fromScreenLocation( start );
        regionEnd   = map.getProjection().fromScreenLocation( end );

        Object objectBorder;
        Object region;
        PolygonOptions polygonOptions;
        switch( regionSelectorView.getRegionSelector() ){
            case CIRCLE: {
                // The radius is the start-to-end distance in kilometres times 1000, so 2.5 km
                // gives a 2500 m circle centred on the start point.
                double meters = GeoUtils.distanceKm( regionStart, regionEnd );
                CircleOptions circleOptions = new CircleOptions();
                objectBorder = circleOptions;
                circleOptions.center(regionStart);
                circleOptions.fillColor(regionSelectorView.getRegionFillColor());
                circleOptions.radius( meters * 1000.0 );
                circleOptions.strokeColor( regionSelectorView.getRegionStrokeColor() );
                circleOptions.strokeWidth( regionSelectorView.getStrokeWidth() );
                region = map.addCircle( circleOptions );

                break;
            }
            case RECTANGLE:
                regionShape = new PolygonOptions();
                regionShape.geodesic( false );
                regionShape.visible( true );
                regionShape.strokeColor( regionSelectorView.getRegionStrokeColor() );
                regionShape.fillColor( regionSelectorView.getRegionFillColor() );
                regionShape.strokeWidth( regionSelectorView.getStrokeWidth() );
                // The corners are start, (end.x, start.y), end, (start.x, end.y), then start again
                // to close the outline.
                regionShape.add(regionStart);
                regionShape.add( map.getProjection().fromScreenLocation( new Point( end.x, start.y ) ) );
                regionShape.add( regionEnd );
                regionShape.add( map.getProjection().fromScreenLocation( new Point( start.x, end.y ) ) );
                regionShape.add( regionStart );
                polygonOptions = regionShape;
                objectBorder = polygonOptions;
                region = map.addPolygon( polygonOptions );

                regionShape = null;
                break;
            case FREEFORM:
                regionShape = new PolygonOptions( );
                regionShape.visible( true );
                regionShape.strokeColor( regionSelectorView.getRegionStrokeColor() );
                regionShape.strokeWidth( regionSelectorView.getStrokeWidth() );
                // Freeform shapes use every stroke point with fill colour 0 and are closed back at
                // the start point.
                regionShape.fillColor( 0 );
                for( Point pt : points ){
                    regionShape.add(map.getProjection().fromScreenLocation(pt));
                }
                regionShape.add( regionStart );
                polygonOptions = regionShape;
                objectBorder = polygonOptions;
                region = map.addPolygon( polygonOptions );

                regionShape = null;
                break;
            default:
                objectBorder = null;
                region = null;
                break;
        }
        // postRegionResult finds the positions inside the shape on a later UI pass; the stroke
        // state is cleared right away and the spinner goes back to the select tool.
        postRegionResult( region, objectBorder );

        regionEnd = null;
        regionStart = null;
        regionReady = false;
        regionDrawing = false;
        resetRegionSpinner();
	}

    @Override
    public boolean dispatchTouchEvent( MotionEvent ev ){
        // The select and individual tools leave touches to the map; touches are captured only
        // while a drawing tool is active.
        if( regionSelectorView != null && ( regionSelectorView.getRegionSelector() == RegionTool.SELECT
                || regionSelectorView.getRegionSelector() == RegionTool.INDIVIDUAL ) ){
            return super.dispatchTouchEvent( ev );

        }
        if( regionSelectorView == null
                || !regionDrawing ){
            return super.dispatchTouchEvent( ev );
        }
        regionReady = false;
        int action = ev.getActionMasked();
        switch( action ){
            case MotionEvent.ACTION_DOWN:
                // Each stroke starts with the current canvas size and projection and a new region
                // colour.
                regionSelectorView.setCanvasSize( getWidth(), getHeight() );
                regionSelectorView.setProjection( map.getProjection() );
                regionSelectorView.nextRegionColor();
                regionSelectorView.dispatchTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                regionSelectorView.dispatchTouchEvent(ev);
                break;
            case MotionEvent.ACTION_UP:
                regionSelectorView.dispatchTouchEvent(ev);
                // Marks the stroke finished and invalidates so dispatchDraw builds the shape.
                regionReady = true;
                invalidate();
                regionSelection = null;
                // Without a bitmap from the selector the event is reported as not handled and no
                // region is built.
                if( regionSelectorView == null || regionSelectorView.getMinBitmap() == null ){
                    return false;
                }
                regionSelection = Bitmap.createBitmap( regionSelectorView
                        .getMinBitmap() );
                regionRect = regionSelectorView.getBoundingRect( );
                hideRegionSelector( );
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onNegative( int answer ){
    }

    @Override
    public void onPositive( int answer ){

        // Answer 2 is the code moveToLocation gives its location dialog, so only that dialog opens
        // the location settings.
        if( answer == 2 ){
            openLocationSettings();
        }
    }

    private void openLocationSettings() {
        // The action string is the one for Android's location source settings screen;
        // tryStartActivity is given the document activity.
        Intent openLocationSettingsIntent = new Intent( "android.settings.LOCATION_SOURCE_SETTINGS" );
        IntentUtils.tryStartActivity( documentActivity, openLocationSettingsIntent );
    }

    @Override
    public void onConnected( Bundle savedInstanceState ){
    }

    @Override
    public void onConnectionFailed( ConnectionResult connectionResult ){
    }

    @Override
    public void onConnectionSuspended( int cause ){
    }

    @Override
    public void onShow() {
        // Each show runs the whole initialisation again; views that already exist are reset rather
        // than created.
        initMapWidget();
    }

    /**
     * Receives the data of a loaded icon.
     *
     * @param resource is a handle to the file or resource.
     * @param data is the raw byte[] data.
     */
    @Override
    public void onSuccess( ResourceInfo resource, byte[] data ){
        if( ! ( resource instanceof ImageResource ) ){
            return;
        }

        // A failed decode is handled as a failed load, so the URL is not requested again.
        Bitmap b = ScaledBitmapCache.decode( resource, data );
        if( b == null ){
            onFailed( resource, null );
            return;
        }
        String iconUrl = resource.getKey();
        (BitmapCache.getInstance()).addBitmap( iconUrl, b );
        applyIconToMarkers( iconUrl, (Bitmap) null );
        loadingIcons.remove( iconUrl );
        b.recycle();
    }

    @Override
    public void onFailed( ResourceInfo resource, String error ){
        if( resource instanceof ImageResource ){
            String iconUrl = resource.getKey();
            // Markers waiting for a failed URL are dropped and the URL is never requested again.
            iconMarkerIndexes.remove( iconUrl );
            failedIcons.add( iconUrl );
        }
    }

    // applies an icon to all markers waiting for it, one second later
    private void applyIconToMarkers( final String iconUrl, final Bitmap previous ){
        // Runs one second later on the main thread; each marker that gets the icon is removed from
        // the URL's waiting list.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if( markers == null || markers.size() == 0 ){
                    return;
                }
                List<Integer> indexes = iconMarkerIndexes.get( iconUrl );
                if( indexes != null && indexes.size() > 0 ){
                    BitmapDescriptor       loadedImage;
                    if( previous == null ){
                        // A null bitmap means the cached reduced entry is used; when it is not
                        // cached yet, the waiting list is kept for a later call.
                        loadedImage = BitmapCache.getInstance().getReducedEntry( iconUrl );
                        if( loadedImage == null ){
                            return;
                        }
                    }else{
                        loadedImage = BitmapDescriptorFactory.fromBitmap( previous );
                    }
                    boolean iconFound = true;

                    Iterator<Integer> iterator = indexes.iterator();
                    while( iterator.hasNext() ){
                        // getMarkerPosition maps the stored row position to a marker list index.
                        int markerIndex = model.getMarkerPosition( iterator.next() );
                        try{
                            Marker marker = markers.get( markerIndex );

                            if( marker != null && loadedImage != null ){
                                marker.setIcon( loadedImage );
                            }
                            iterator.remove();
                        }catch( Exception e ){
                            AppLog.ignore(e);
                            iconFound = false;
                        }

                    }
                    // If any marker failed, the URL keeps its remaining waiting indexes; otherwise
                    // the entry is removed.
                    if( !iconFound ){
                        return;
                    }
                }
                iconMarkerIndexes.remove( iconUrl );
            }
        }, 1000L);
    }

    @Override
    public void clearHighlight(){
        Log.i(TAG, "Destroy MapWidget");

        // Tasks are cancelled first so no background result arrives while the map objects are
        // removed.
        cancelTasks();
        // Handler removes messages whose token is mapCallback; when mapCallback is null, every
        // pending callback and message on this handler is removed.
        handler.removeCallbacksAndMessages( mapCallback );
        try{
            getController().unregisterInfoWindowListener( infoWindowListener );
        }catch( Exception e ){
            Log.w( TAG, "destroy called before the service was registered. this is not an issue." );
        }
        if( densityHandle != null ){
            densityHandle.clearTileCache();
            densityHandle.remove();
        }
        if( regionTask != null ){
            regionTask.clear();
        }
        if( markers != null && markers.size() > 0 ){
            for( Marker curMarker : markers ){
                curMarker.remove();
            }
            markers.clear();
        }

        if( regions != null ){
            regions.clear();
        }

        // The API client is detached from this widget and disconnected; an
        // IllegalArgumentException from unregistering is ignored.
        if( mapLoader != null ){
            try{
                mapLoader.unregisterConnectionCallbacks(this);
                mapLoader.unregisterConnectionFailedListener( this );

                mapLoader.disconnect();
                mapLoader = null;
            }catch( IllegalArgumentException e ){
                AppLog.ignore(e);
            }
        }
        if( map != null ){
            map.clear();
        }
        try{
            // The CallbackFragment added in initMapFragment is removed; any failure here is
            // ignored.
            androidx.fragment.app.FragmentManager fragManager = this.documentActivity
                    .getSupportFragmentManager();

            if( mapListFragment != null ){
                androidx.fragment.app.FragmentTransaction fragTransaction = fragManager
                        .beginTransaction();
                fragTransaction.remove( mapListFragment );
                fragTransaction.commit();
            }

        }
        catch(Exception e)
        {
            AppLog.ignore(e);
        }
    }

    public void onPageScrolled( int pos ){
    }

    @Override
    public void onPageSelected( int pos ){

        Log.i( TAG, "onInfoWindowSwiped index=" + pos );
        // The pager's page equals the marker index, since the page count is set to the marker
        // count; cameraPaused keeps the following camera move from showing the refresh panel.
        cameraPaused = true;
        mapFragment.setMapIsTouched(false);
        selectMarkerDelayed( pos );

        // A page selection with no marker selected skips the comparison and the deselect.
        if( selectedMarkerIndex != null && selectedMarkerIndex.intValue() == pos ){
            return;
        }
        if( selectedMarkerIndex != null ){
            deselectMarker(selectedMarkerIndex);
        }
        // Selecting the page's marker also records it as highlighted, then its info is shown in
        // the pager.
        selectMarkerAndSave( pos );
        selectedMarkerIndex = pos;

        showMarkerInfo(true);

    }
    private void showMarkerInfo(final boolean show){
        // With no highlighted marker, the first marker's row is shown.
        Integer index = selectedMarkerIndex;
        if( selectedMarkerIndex == null ){
            index = 0;
        }
        markers.size();
        final int rowIndex = model.getRowIndexes().get( index );
        final int selectedIndex = index;

        post( new Runnable() {
            @Override
            public void run() {
                try{
                    if( pager == null || pager.getController() == null ){
                        return;
                    }

                    // Runs on a later UI pass and returns if the pager or its controller is gone
                    // by then.
                    pager.getController().showDraggableInfoWindow(selectedIndex, model.getLabel(rowIndex), show);


                }catch( Exception e ){
                    AppLog.ignore(e);
                }
            }
        } );


    }

    private void resetState(){
        // The icon sets survive repeated shows, while the waiting map is replaced, so waits from
        // before are forgotten.
        if( requestedIcons == null ){
            requestedIcons = new HashSet<String>();
        }

        if( loadingIcons == null ){
            loadingIcons = new HashSet<String>();
        }

        if( failedIcons == null ){
            failedIcons = new HashSet<String>();
        }
        iconMarkerIndexes = new HashMap<String, List<Integer>>();

        regionReady = false;
        regionDrawing = false;
        pendingMarkers = 0;
        pendingRegions = 0;
    }

    protected void clearRegionState(){
        // Clears the region list panel and deselects the markers of the last region recorded in
        // lastRegionIndex.
        if( markerContainer != null ){
            markerContainer.removeAllViews();
        }
        if( lastRegionIndex != null ){
            setRegionMarkersUnselected( lastRegionIndex );
            lastRegionIndex = null;
        }

        pendingRegions = 0;
        pendingMarkers = 0;
    }

    private void resetRegionSpinner( ) {
        if( regionSpinner == null ){
            return;
        }
        // Restores the toolbar; setSelection to the select tool goes through
        // regionSelectedListener when the position changes, which hides the selector and stops
        // drawing.
        regionHint.setVisibility( View.GONE );
        regionSpinner.setEnabled( true );
        showControls( );
        regionSpinner.setSelection( RegionTool.SELECT.ordinal() );

    }

    private void showControls() {
        // Controls return only when map-type selection is enabled, and the spinner only when more
        // than one map type exists.
        if( model.isMapTypeSelectionEnabled( getContext() ) ){
            if( regionButton != null ){
                regionButton.setVisibility( View.VISIBLE );
            }
            if( model.getMapTypeCount( ) > 1 ){
                if( mapTypeSpinner != null ){
                    mapTypeSpinner.setVisibility( View.VISIBLE );
                }
            }
        }
    }

    public void clearSelectedIndexes(){
        selectedIndexes.clear();
    }

    private void setRegionMarkersUnselected(int index){
        // Index 0 deselects every selected marker; index n deselects the Integer values returned
        // by getColors of region n - 1.
        if( index < 0 || regions.size() == 0 ){
            return;
        }
        if( index == 0 ){
            for( Integer position : selectedIndexes ){
                deselectMarker( position );
            }
        }else{
            RegionOverlay curRegion = regions.get( index -1 );

            Integer[] colors = curRegion.getColors();
            for( Integer pos : colors ){
                deselectMarker( pos );
            }
        }
    }
}
