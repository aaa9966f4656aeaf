/*
 * Full-screen image gallery that pages through image paths passed in the launching intent, with a
 * dot indicator below. onCreate reads the path list, the description list and the starting index,
 * then binds a fragment-state adapter to the ViewPager. Each page is an image preview fragment
 * built on demand. The adapter reads the activity's lists directly, so those lists must be set
 * before the adapter is attached.
 */
package com.ralrerix.android.ui.activity;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralrerix.android.ui.view.CirclePageIndicator;

import java.util.ArrayList;

import app.auth.ImagePreviewFragment;
import com.ralrerix.android.R;

public class PhotoViewerActivity extends MstrBaseActivity {
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private ArrayList<String> imagePaths;
    private ArrayList<String> imageDescriptions;
    private int selectedPosition;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The current page is saved first because attaching a new adapter resets the pager, and
        // setting it back keeps the user on the same image.
        int currentPosition = this.viewPager.getCurrentItem();
        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setCurrentItem(currentPosition);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer_view_pager);
        this.imagePaths = getIntent().getStringArrayListExtra("com.ralrerix.android.webapp.ImagePath");
        this.imageDescriptions = getIntent().getStringArrayListExtra("com.ralrerix.android.webapp.ImageDesc");
        // The index defaults to 0, the first image, when the extra is absent.
        this.selectedPosition = getIntent().getIntExtra("com.ralrerix.android.webapp.SelectedPosition", 0);
        this.viewPager = (ViewPager) findViewById(R.id.view_pager);
        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setCurrentItem(this.selectedPosition);
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.page_indicator);
        // The indicator follows the pager's pages and its current position.
        indicator.setViewPager(this.viewPager);
    }

    @Override
    protected boolean shouldShowOfflineIndicator() {
        return false;
    }

    /**
     * Builds one preview fragment per position. The state adapter can destroy off-screen fragments
     * and recreate them through getItem.
     */
    private class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Descriptions may be fewer than images; missing ones are shown as empty.
            return ImagePreviewFragment.newInstance(imagePaths.get(position), position < imageDescriptions.size() ? imageDescriptions.get(position) : "");
        }

        /**
         * The page count follows the paths alone. For example, 3 paths with 1 description give 3
         * pages, and pages 1 and 2 have empty descriptions.
         */
        @Override
        public int getCount() {
            return imagePaths.size();
        }
    }
}
