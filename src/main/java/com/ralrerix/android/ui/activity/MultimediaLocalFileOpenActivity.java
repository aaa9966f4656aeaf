/*
 * Picks the player by the opentype extra and plays the local path at once. Both Up and Back set
 * RESULT_OK before closing, so the waiting caller sees a normal end.
 */
package com.ralrerix.android.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.ralrerix.android.R;

/**
 * Opens a downloaded media file of a multimedia widget inside the app, by the open types of
 * MediaFileHandler.classifySuffix: 1 a page, text or image shown in a web view, 2 a video and 3 a
 * sound played with the platform's player. The caller waits for the result of request 11, which
 * ends when this screen closes.
 */
public class MultimediaLocalFileOpenActivity extends MstrBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isInitialized()) {
            return;
        }
        setContentView(R.layout.shell_multimedia_open);
        setupActionBarIfNecessary();
        setActionBarTitle(getIntent().getStringExtra("openname"));
        setDisplayHomeAsUpEnabled(true);
        String localPath = getIntent().getStringExtra("openlocalpath");
        // The same path serves as a URI for the video view and as a URL for the web view.
        Uri uri = Uri.parse(localPath);
        // Without the extra, type 1 is assumed, and any unknown type is also shown in the web
        // view.
        switch (getIntent().getIntExtra("opentype", 1)) {
            case 2:
            // Sound shares the video view, whose media controller gives play and seek controls.
            case 3:
                VideoView video = (VideoView) findViewById(R.id.multimediaVideo);
                video.setVisibility(View.VISIBLE);
                video.setMediaController(new MediaController(this));
                video.setVideoURI(uri);
                video.start();
                break;
            default:
                WebView web = (WebView) findViewById(R.id.multimediaWeb);
                web.setVisibility(View.VISIBLE);
                // File access is turned on so the web view can load the downloaded local file.
                web.getSettings().setAllowFileAccess(true);
                web.loadUrl(localPath);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Set before super, which finishes the screen, so the result is sent with it; other ends
        // keep the platform default of cancelled.
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
