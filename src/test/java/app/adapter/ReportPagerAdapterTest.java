/*
 * Checks that a ReportPagerAdapter built with a ViewPager becomes that pager's adapter, and that
 * setPageCount sets the count the pager then reports.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import androidx.viewpager.widget.ViewPager;

import com.ralrerix.android.ui.activity.DocumentViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportPagerAdapterTest {

    @Test
    public void pagerShowsThePagesTheAdapterIsGiven() {
        // The activity is built but not taken through its lifecycle, because the test needs it
        // only as a context and for its fragment manager.
        DocumentViewerActivity activity = Robolectric.buildActivity(DocumentViewerActivity.class).get();
        ViewPager pager = new ViewPager(activity);
        ReportPagerAdapter adapter = new ReportPagerAdapter(pager, activity.getSupportFragmentManager());
        adapter.setPageCount(3);

        assertSame(adapter, pager.getAdapter());
        assertEquals(3, pager.getAdapter().getCount());
    }
}
