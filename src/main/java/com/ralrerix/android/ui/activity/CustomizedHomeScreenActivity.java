/*
 * Shows a configurable home screen as a grid of buttons, with the title, background and buttons
 * all read from the configuration's custom source. onCreate reads the show_settings flag and then
 * calls buildScreen, which loads the buttons, sets up the action bar and background, fills the
 * grid through ButtonStyleAdapter and sizes it for the current orientation. A background image
 * that is not already on disk is requested from ContentCache, and the result comes back through
 * onSuccess or onFailed, which apply it on the UI thread and clear the request fields. A button
 * click is turned into an activity launch by the button's numeric action type.
 */
package com.ralrerix.android.ui.activity;

import app.adapter.ButtonStyleAdapter;
import app.config2.ActionConfig;
import app.config2.ButtonConfig;
import app.config2.FormatConfig;
import app.config2.JsonRecord;
import app.config2.JsonWrapper;
import app.config2.ObjectData;
import app.config2.UiConfig;
import app.data.FileUtils;
import app.logging.AppLog;
import com.ralrerix.android.R;
import app.routing.PerformanceTracer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ralrerix.android.infrastructure.CachedResourceLoader;
import com.ralrerix.android.infrastructure.ContentCache;
import com.ralrerix.android.infrastructure.ImageResource;
import com.ralrerix.android.infrastructure.ResourceInfo;
import com.ralrerix.android.infrastructure.ScaledBitmapCache;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Activity will display home screen, with custom format and
 * configured items.
 */
public class CustomizedHomeScreenActivity extends MstrBaseActivity implements CachedResourceLoader.ResourceListener {
    
    /**
     * Buttons shown in the grid, in configuration order; grid positions index straight into this
     * list.
     */
    ArrayList<ButtonConfig> items;
    
    /**
     * Whether buttons with action type 4 (settings) are kept; it is also passed on to the folder
     * screens this activity opens.
     */
    private boolean showSettings;
    
    /** Background image request in progress. */
    protected ImageResource backgroundImageRequest;
    
    /** Pending background image. */
    protected ScaledBitmapCache pendingBackground;
    
    /**
     * Column count depends only on orientation and button count: for example, 5 buttons in
     * portrait give 2 columns, 7 give 3, and any count in landscape gives 4.
     */
    private int columnsFor(int orientation) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (items.size() <= 4) {
                return 1; // single column: each button fills width
            }
            if (items.size() <= 6) {
                return 2; // two equal-width columns
            }
            return 3; // three equal-width columns
        }
        return 4; // landscape always 4 columns
    }

    /**
     * Looks up the platform dimension by name and returns 0 when the resource id is not found; it
     * is subtracted from the display height in applyGridLayout.
     */
    private int getNavigationBarHeight() {
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Same lookup as getNavigationBarHeight, for the status bar, with 0 as the fallback.
     */
    private int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }
    
    /**
     * Maps a tapped grid position back to its ButtonConfig and hands it to handleItemClick.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            ButtonConfig button = getItem(position);
            handleItemClick(button);
        }
    }
    
    private void buildScreen() {
        loadItems();
        FormatConfig format = getHomeScreenData().getFormat();
        
        // set up the title
        String title = getString(R.string.homeScreenTitle);
        try {
            // Any failure while reading the caption setting leaves the string resource as the
            // title.
            title = (String) format.getStringSetting("ttl.cap").getValue();
        } catch (Exception e) {}
        
        // set up layout
        setContentView(R.layout.customizedHomeScreen);
        // The action bar is set up only after setContentView, and then its title is set and its
        // home affordance hidden.
        setupActionBarIfNecessary();
        setActionBarTitle(title);
        setDisplayHomeAsUpEnabled(false);
        this.getSupportActionBar().setDisplayShowHomeEnabled(false);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // current display rotation
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // The orientation comes from the current configuration, so the device's natural
        // orientation is taken into account.
        boolean landscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        // Only portrait or landscape is passed on, so columnsFor and applyGridLayout see just
        // those two values.
        int orientation = landscape ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        gridView = (GridView) findViewById(R.id.homeScreenGrid);

        // handle background format
        int bkgType = 1;
        try {
            // Background type defaults to 1 (solid colour) when reading the setting throws a
            // NullPointerException.
            bkgType = (Integer) format.getIntSetting("bkg.tp").getValue();
        } catch (NullPointerException e){}
        try {
            
            // Any NullPointerException from a missing background setting inside this block is
            // swallowed, so the grid keeps its layout background.
            if (bkgType == 2) {
                // bkgTp 2 means using an image as background
                String imagePath = (String) format.getStringSetting("bkg.img").getValue();
                
                // test if this image is loaded before
                final Drawable background = FileUtils.loadDrawable(imagePath);
                
                // the image is fully loaded
                if (background != null) {
                    // An image already on disk is applied at once, and the request fields are
                    // cleared so no earlier load is still treated as pending.
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            pendingBackground = null;
                            backgroundImageRequest = null;
                            try{
                                getGridView(CustomizedHomeScreenActivity.this).setBackgroundDrawable(background);
                            } catch (Exception e) {
                                AppLog.ignore(e);
                            }
                            getGridView(CustomizedHomeScreenActivity.this).requestLayout();
                        }
                        
                    });
                } else {
                    // handle the orientation configuration changed situation
                    // when the last orientation load image is not complete yet.
                    if ((backgroundImageRequest != null)) {
                        // A request left over from before the rebuild gets this activity attached
                        // as its listener before a new request replaces the field.
                        ContentCache.getInstance().attachListener(backgroundImageRequest, this);
                    }
                    // make the request for loading
                    backgroundImageRequest = new ImageResource(imagePath, "00000000000000000000000000000000");
                    // This activity is the listener, so the image arrives later through onSuccess
                    // or onFailed.
                    ContentCache.getInstance().load(backgroundImageRequest, CustomizedHomeScreenActivity.this);
                }
                    
            } else if (bkgType == 1) {
                Integer bkgColorArg = (Integer) format.getIntSetting("bkg.fll.clr").getValue();
                int bkgColor = ButtonStyleAdapter.toColor(bkgColorArg);
                // Colour type 1 fills the grid with the configured colour, converted by
                // ButtonStyleAdapter.toColor.
                gridView.setBackgroundColor(bkgColor);
            }
        } catch (NullPointerException e) {}
        
        // set up the button grid
        ButtonStyleAdapter adapter = new ButtonStyleAdapter(this, items, format);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new ItemClickListener());

        // Must run after setAdapter, because applyGridLayout casts gridView.getAdapter() to
        // ButtonStyleAdapter.
        applyGridLayout(orientation);
        
        // special case: come from subscription, so open the
        // subscription button directly.
        if (getIntent().getBooleanExtra("subscription", false)) {
            boolean needOpenSingleDssubscription = false;
            int position = -1;
            int size = items.size();
            for (int i=0; i<size; i++) {
                ButtonConfig button = items.get(i);
                ActionConfig action = button.getAction();
                int actionType = (Integer) action.getType().getValue();
                if (actionType == 3) {
                    position = i;
                    needOpenSingleDssubscription = true;
                    break;
                }
            }
            //open the single DSS subscription
            if (needOpenSingleDssubscription && position != -1) {
                ButtonConfig button = items.get(position);
                handleItemClick(button);
            }
        }
    }
    
    private void applyGridLayout(int orientation) {
        int columns = columnsFor(orientation);
        // Spacing and padding are recomputed only when the column count changes, but the highlight
        // flag below is updated on every call.
        if (columns != gridView.getNumColumns()) {
            gridView.setNumColumns(columns);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int realDisplayHeight =
                    metrics.heightPixels - getStatusBarHeight() - getNavigationBarHeight();
            // Portrait with one column plans 4 rows of 70dp, portrait with more columns 3 rows of
            // 110dp, and landscape 2 rows of 110dp.
            int numRows = orientation == Configuration.ORIENTATION_PORTRAIT ? (columns == 1 ? 4 : 3) : 2;
            int rowHeight = orientation == Configuration.ORIENTATION_PORTRAIT
                            ? (columns == 1 ? (int) dpToPx(this, 70) : (int) dpToPx(this, 110))
                            : (int) dpToPx(this, 110);

            int totalRowsHeight = rowHeight * numRows;
            int remainingSpace = realDisplayHeight - totalRowsHeight;
            // The gaps between rows take numRows-1 spacings and the top and bottom padding take
            // 1.5 spacings each, so numRows+2 spacings fill the leftover height. For example, with
            // 1800 px free, three 330 px rows leave 810 px, giving spacing 162 and padding 243.
            int verticalSpacing = remainingSpace / (numRows + 2);
            int padding = (int) (verticalSpacing * 1.5);
            // Side padding is 0 for a single portrait column and 12dp otherwise.
            int minPadding =orientation == Configuration.ORIENTATION_PORTRAIT ? (columns == 1 ? 0 : (int) dpToPx(this, 12))  : (int) dpToPx(this, 12);

            gridView.setVerticalSpacing(verticalSpacing);
            gridView.setPadding(minPadding, padding, minPadding, padding);
        }
        ((ButtonStyleAdapter) gridView.getAdapter())
            .setHighlighted(orientation == Configuration.ORIENTATION_PORTRAIT && items.size() <= 4);
    }

    private GridView gridView;

    /**
     * Static accessor the anonymous Runnables use to reach the grid of the activity instance they
     * belong to.
     */
    static GridView getGridView(CustomizedHomeScreenActivity cthomeScreenActivity) {
        return cthomeScreenActivity.gridView;
    }

    /**
     * Opens the folder browser in subscription mode with folder_type 2; the button caption becomes
     * the title only when it is non-null.
     */
    private void openSubscriptionFolder(String title) {
        Intent subscriptionIntent = new Intent(this, FolderBrowseActivity.class);
        subscriptionIntent.putExtra("subscription", true);
        subscriptionIntent.putExtra("folder_type", 2);
        if (title != null) {
            subscriptionIntent.putExtra("specified_title", title);
        }
        subscriptionIntent.putExtra("show_settings", showSettings);
        startActivity(subscriptionIntent);
    }

    /**
     * A null record is ignored. Otherwise the project id, document id, name and type are read, and
     * type 3 is flagged to the viewer as a report.
     */
    private void openDocument(JsonRecord doc) {
        if (doc == null) {
            return;
        }
        
        String projectId    = (String) doc.getStringSetting("pid").getValue();
        String documentId   = (String) doc.getStringSetting("did").getValue();
        String docName      = (String) doc.getStringSetting("n").getValue();
        int objectType      = (Integer) doc.getIntSetting("t").getValue();
        
        Intent intent = new Intent(this, DocumentViewerActivity.class);
        intent.putExtra("projectID", projectId);
        intent.putExtra("documentID", documentId);
        intent.putExtra("documentName", docName);
        intent.putExtra("checkSubscriptionCache", true);
        intent.putExtra("isReport", objectType == 3);

        // The tracer is started and its REQUEST phase begun just before the viewer activity is
        // launched.
        PerformanceTracer tracer = PerformanceTracer.getInstance();
        tracer.start();
        tracer.beginPhase(PerformanceTracer.Phase.REQUEST, null);
        
        startActivity(intent);
    }

    /**
     * Copies seven folder fields into a JSON string extra. With a null folder no specified_folder
     * extra is sent, and the folder browser gets only the title, folder_type 1 and the settings
     * flag.
     */
    private void openFolder(ObjectData folder, String customizedTitle) {
        Intent folderIntent = new Intent(this, FolderBrowseActivity.class);
        if (folder!=null) {
            JsonWrapper data = folder.getInfo();
            String projectId = (String) data.getStringSetting("pid").getValue();
            String id = (String) data.getStringSetting("did").getValue();
            String name = (String) data.getStringSetting("n").getValue();
            String uniqueKey = (String) data.getStringSetting("pt").getValue();
            String folderId = (String) data.getStringSetting("fid").getValue();
            int type = (Integer) data.getIntSetting("t").getValue();
            int subType = (Integer) data.getIntSetting("st").getValue();
            JSONObject json = new JSONObject();
            try {
                json.put("pid", projectId);
                json.put("did", id);
                json.put("n", name);
                json.put("pt", uniqueKey);
                json.put("fid", folderId);
                json.put("t", type);
                json.put("st", subType);
            } catch (JSONException e) {
                AppLog.ignore(e);
            }
            folderIntent.putExtra("specified_folder", json.toString());
        }
        if (customizedTitle != null) {
            folderIntent.putExtra("specified_title", customizedTitle);
        }
        folderIntent.putExtra("subscription", false);
        folderIntent.putExtra("folder_type", 1);
        folderIntent.putExtra("show_settings", showSettings);
        startActivity(folderIntent);
    }

    private void openHelp() {
        Intent helpIntent = new Intent(this, HelpActivity.class);
        startActivity(helpIntent);
    }

    private void openSettings() {
        Intent settingsIntent = new Intent(this, SettingActivity.class);
        startActivity(settingsIntent);
    }
    
    /**
     * Decodes the downloaded bytes through ScaledBitmapCache, then on the UI thread clears the
     * pending request and sets the image as the grid background.
     */
    @Override
    public void onSuccess(ResourceInfo item, byte[] byteArray) {
        Bitmap bitmap = ScaledBitmapCache.decode(item, byteArray);
        final BitmapDrawable drawable = new BitmapDrawable(bitmap);
        
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                pendingBackground = null;
                backgroundImageRequest = null;
                try{
                    getGridView(CustomizedHomeScreenActivity.this).setBackgroundDrawable(drawable);
                } catch (Exception e) {
                    AppLog.ignore(e);
                }
                getGridView(CustomizedHomeScreenActivity.this).requestLayout();
            }
                
        });
    }
    /**
     * Converts density-independent pixels with the context's display metrics; for example, 110dp
     * at density 2.0 gives 220 px.
     */
    public float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
    
    /**
     * Returns null when position is at or beyond the item count. getItemCount loads the items
     * first if the list is still null.
     */
    protected ButtonConfig getItem(int position) {
        if (position < getItemCount()) {
            return items.get(position);
        }
        return null;
    }
    
    protected int getItemCount() {
        if (items == null) {
            loadItems();
        }
        return items.size();
    }
    
    /**
     * All home screen settings come from the handshake's custom source in the application
     * configuration.
     */
    protected UiConfig getHomeScreenData() {
        return myApp.getConfigObject().getHandshake().getCustomSource();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // On rotation only the grid's columns, spacing and highlight are recomputed; the screen is
        // not rebuilt.
        applyGridLayout(newConfig.orientation);
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Dispatches by action type: 1 opens the configured folder, 2 the configured document, 3 the
     * subscription folder, 5 the folder browser with the caption as title, 6 help and 4 settings;
     * 7 and 8 do nothing, and any other type opens the folder browser with no folder or title.
     */
    protected void handleItemClick(ButtonConfig button) {
        ActionConfig action = button.getAction();
        int actionType = (Integer) action.getType().getValue();
        switch (actionType) {
            case 1:
                ObjectData folder = action.getFieldInfo();
                openFolder(folder, null);
                break;
            case 2:
                openDocument(action.getResources().getInfo());
                break;
            case 3:
                String title = (String) button.getStringSetting("cap").getValue();
                openSubscriptionFolder(title);
                break;
            case 5:
                String customizedTitle = (String) button.getStringSetting("cap").getValue();
                openFolder(null, customizedTitle);
                break;
            case 6:
                openHelp();
                break;
            case 4:
                openSettings();
                break;
            case 7:
            case 8:
                // nothing to open here
                break;
            default:
                openFolder(null, null);
                break;
        }
    }
    
    /**
     * Appends to any list already held rather than replacing it, and skips type 4 buttons unless
     * showSettings is true, so showSettings must be set before this runs.
     */
    protected void loadItems() {
        if (items == null) {
            items = new ArrayList<ButtonConfig>();
        }
        
        // items of the home screen
        for (ButtonConfig button : getHomeScreenData().getButtons()) {
            ActionConfig action = button.getAction();
            int actionType = (Integer) action.getType().getValue();
            boolean isNotSettings = (actionType != 4);
            if (!showSettings && !isNotSettings) {
                continue;
            }
            items.add(button);
        }
    }

    /**
     * On a failed image load the request fields are cleared and the grid background is set to
     * opaque black on the UI thread.
     */
    @Override
    public void onFailed(ResourceInfo item, String errorMessage) {
        pendingBackground = null;
        backgroundImageRequest = null;
        // make the background to be black
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                getGridView(CustomizedHomeScreenActivity.this).setBackgroundColor(0xff000000);
            }
                
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class reports the activity is not initialized, nothing is built.
        if (!isInitialized()) {
            return;
        }
        
        Intent intent = getIntent();
        // Read before buildScreen because loadItems filters the settings button on this flag.
        showSettings = intent.getBooleanExtra("show_settings", false);

        buildScreen();
    }
}
