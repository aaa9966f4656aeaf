/*
 * Pages a report by creating one paging fragment per position and keeps a map from position to
 * fragment, filled each time the pager instantiates or reattaches a page, so getCachedFragment can
 * reach a live page. The page count starts at zero, so the pager shows nothing until setPageCount
 * is called. A small dispatcher holds page-selection listeners for callers to fire.
 */
package app.adapter;

import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import app.auth.PagePairFragment;

/*
 * Pager adapter that caches instantiated page fragments by position.
 */
public class ReportPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    private final String logTag = ReportPagerAdapter.class.getCanonicalName();

    private int pageCount;

    private PageChangeDispatcher listeners = new PageChangeDispatcher();

    /**
     * Filled in instantiateItem, which also runs when the base class hands back an existing
     * fragment, so each entry tracks the fragment last attached at that position.
     */
    private SparseArray<Fragment> fragments = new SparseArray<Fragment>();

    public class PageChangeDispatcher {
        List<OnPageSelectedListener> listeners = new ArrayList<OnPageSelectedListener>();

        public void addListener(OnPageSelectedListener l) {
            listeners.add(l);
        }

        /**
         * Calls listeners in the order they were added; nothing in this adapter calls it.
         */
        public void dispatchPageSelected(int pageNumber) {
            for (OnPageSelectedListener l : listeners) {
                l.onPageSelected(pageNumber);
            }
        }

    }

    public PageChangeDispatcher getListeners() {
        return listeners;
    }

    public interface OnPageSelectedListener {
        void onPageSelected(int pageNumber);
    }

    /**
     * Attaches itself to the pager; pageCount stays zero until setPageCount is called.
     */
    public ReportPagerAdapter(ViewPager pager, androidx.fragment.app.FragmentManager fm) {
        super(fm);
        pager.setAdapter(this);
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int pos) {
        Log.i(logTag, "current pos = " + pos);
        // The base class calls this only when no fragment exists yet for the position; the page
        // number is the only state passed to the new fragment.
        return PagePairFragment.newInstance(pos);
    }

    public Fragment getCachedFragment(int page) {
        Log.i(logTag, "requested fragment = " + page);
        return fragments.get(page);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log.i(logTag, "instantiateItem = " + position);
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public boolean isViewFromObject(View pageView, Object fr) {
        // A page view matches its fragment when it is that fragment's root view.
        return pageView == ((Fragment) fr).getView();
    }

}
