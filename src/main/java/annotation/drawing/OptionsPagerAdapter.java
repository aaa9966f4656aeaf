/*
 * Feeds a ViewPager inside a dialog with three intro pages built once in the constructor: a draw
 * page, a note page and a finish page. Tapping either of the first two pages scrolls to the next
 * one; the finish page's done button records that the welcome was shown when its checkbox is
 * ticked, then dismisses the dialog. Page views are reused: instantiateItem attaches the cached
 * view and returns it as the page key, and destroyItem detaches it again.
 */
package annotation.drawing;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralrerix.android.ui.annotation.AnnotationActivity;

import java.util.ArrayList;
import java.util.List;

import com.ralrerix.android.R;

public class OptionsPagerAdapter extends PagerAdapter {
    private Dialog dialog;
    private List<View> pages = new ArrayList<>();
    private ViewPager viewPager;
    private AnnotationActivity activity;

    public OptionsPagerAdapter(AnnotationActivity _activity, ViewPager _viewPager, Dialog _dialog) {
        this.viewPager = _viewPager;
        this.activity = _activity;
        this.dialog = _dialog;
        buildPages();
    }

    /**
     * These static accessors let the anonymous click listeners reach the adapter's fields.
     */
    static AnnotationActivity getActivity(OptionsPagerAdapter _this) {
        return _this.activity;
    }

    static Dialog getDialog(OptionsPagerAdapter _this) {
        return _this.dialog;
    }

    static ViewPager getViewPager(OptionsPagerAdapter _this) {
        return _this.viewPager;
    }

    private void buildPages() {
        LayoutInflater _inflater = LayoutInflater.from(this.activity);
        View _drawOptions = _inflater.inflate(R.layout.drawIntroPage, null);
        _drawOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 1 is the note page, the one after this in buildPages' order.
                OptionsPagerAdapter.getViewPager(OptionsPagerAdapter.this).setCurrentItem(1, true);
            }
        });
        this.pages.add(_drawOptions);
        View _noteOptions = _inflater.inflate(R.layout.noteIntroPage, null);
        _noteOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptionsPagerAdapter.getViewPager(OptionsPagerAdapter.this).setCurrentItem(2, true);
            }
        });
        this.pages.add(_noteOptions);
        final View _welcome = _inflater.inflate(R.layout.welcomeFinishPage, null);
        _welcome.findViewById(R.id.welcomeDoneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox) _welcome.findViewById(R.id.hideWelcomeCheckBox)).isChecked()) {
                    OptionsPagerAdapter.getActivity(OptionsPagerAdapter.this).markWelcomeShown();
                }
                // The dialog is dismissed whether or not the checkbox is ticked.
                OptionsPagerAdapter.getDialog(OptionsPagerAdapter.this).dismiss();
            }
        });
        this.pages.add(_welcome);
    }

    @Override
    public void destroyItem(ViewGroup _container, int _position, Object _object) {
        _container.removeView(this.pages.get(_position));
    }

    @Override
    public int getCount() {
        // Always three, the pages added by buildPages.
        return this.pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup _container, int _position) {
        View _pageView = this.pages.get(_position);
        _container.addView(_pageView);
        return _pageView;
    }

    @Override
    public boolean isViewFromObject(View _view, Object _object) {
        // Page keys are the views themselves, so an identity comparison is enough.
        return _view == _object;
    }
}
