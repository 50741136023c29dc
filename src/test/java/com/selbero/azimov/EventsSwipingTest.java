/*
 * Turns on the swiping top filters and the day selector tabs through a content update before
 * launch, then checks What's on's pager pages. Page 0 holds All and page 1 the first top filter.
 * Swiping the pager also changes the stored top filter selection. The page helper finds each
 * page's fragment by the tag the pager adapter gives it.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.selbero.azimov.model.TopFilter;

import contentserver.ContentServer;

/** What's on and its top filters as the organiser may set them up: What's on with day tabs and swiping top filter pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
public class EventsSwipingTest extends EventsTest {

    @Test
    public void dayTabsAndSwipingTopFilters() {
        // The settings must be published before whatsOn() launches the app, because the model is
        // read again from the content server at each launch.
        ContentServer.publishFullUpdate("INSERT INTO settings (name, value) VALUES ('useSwipingTopFilters', '1'), ('dayselector_tabs', '1')");
        Activity whatsOn = whatsOn();
        // With tabs on, the day is picked by tapping its tab instead of using pickDay's dialog.
        click(whatsOn, "Monday");
        List<String> all = page(whatsOn, 0);
        assertTrue(all.toString(), all.contains("Storytelling for children"));
        assertTrue(all.contains("Night run 5k"));
        assertFalse(all.contains("Harbour swim"));

        ViewPager pager = (ViewPager) whatsOn.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        Screens.idle(1500);
        // Moving to page 1 stores top filter 1, the same value that the Sport tab stores in
        // EventsTopFilterTest.
        assertEquals(1, TopFilter.getSelected(whatsOn));
        List<String> sport = page(whatsOn, 1);
        assertTrue(sport.toString(), sport.contains("Night run 5k"));
        assertFalse(sport.contains("Storytelling for children"));
    }

    /** The texts of the pager's page at the position. */
    private static List<String> page(Activity activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The tag follows the "android:switcher:<pager id>:<position>" form used by the support
        // FragmentPagerAdapter. The page must already have been created by the pager, or the
        // lookup finds no fragment.
        View page = ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + position).getView();
        return texts(page);
    }
}
