/*
 * Robolectric tests of navigation and of the feed list's grid. The first walks the launcher's
 * list: for each of the three sections it checks the row text, clicks it and builds the started
 * activity from the recorded intent. It then checks the toolbar title and Up icon, presses Up, and
 * checks that the launcher is started and the section finishes. The other two build Rss83323 at
 * the default configuration and at a wide landscape one and read the span count, the span size and
 * the spacing the grid was given.
 */
package com.mivorio.dev137436.app270580;

import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher and the base screen: sections open from the launcher with their toolbar title and
 * Up arrow, Up leads back, and the feed list lays out its grid from Rss83323's getters.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseTest {

    @Test
    public void launcherOpensEachSectionAndUpReturnsToIt() {
        // Created only for what its constructor does; the instance is not used afterwards.
        new Host();
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.activity_000_list);
        // sections and titles are parallel arrays in the launcher's row order; the count check
        // below makes sure no row is left unchecked.
        Class<?>[] sections = {Podcast5470.class, Radio71045.class, Rss83323.class};
        int[] titles = {R.string.Podcast5470_activity_title, R.string.Radio71045_activity_title, R.string.Rss83323_activity_title};
        assertEquals(sections.length, list.getCount());
        for (int i = 0; i < sections.length; i++) {
            String title = launcher.getString(titles[i]);
            assertEquals(title, list.getItemAtPosition(i));
            // Clicks by position with no view; Robolectric records the activity start instead of
            // opening it, and getNextStartedActivity reads it back.
            list.performItemClick(null, i, i);
            Intent opened = shadowOf(launcher).getNextStartedActivity();
            assertEquals(sections[i].getName(), opened.getComponent().getClassName());

            @SuppressWarnings("unchecked")
            MivorioActivity section = Robolectric.buildActivity((Class<MivorioActivity>) sections[i], opened).setup().get();
            Toolbar toolbar = (Toolbar) section.findViewById(R.id.toolbar);
            assertEquals(title, String.valueOf(toolbar.getTitle()));
            assertNotNull(toolbar.getNavigationIcon());

            // Up is the android.R.id.home item; the section must both start the launcher and
            // finish itself for the next two checks to pass.
            shadowOf(section).clickMenuItem(android.R.id.home);
            Intent up = shadowOf(section).getNextStartedActivity();
            assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
            assertTrue(section.isFinishing());
        }
    }

    @Test
    public void feedListGridFollowsRss83323Getters() {
        Rss83323 feedList = Robolectric.buildActivity(Rss83323.class).setup().get();
        RecyclerView recycler = (RecyclerView) feedList.findViewById(R.id.recycler);
        // 320dp holds one span of 180dp; getLayoutMinSpans() raises it to 4.
        GridLayoutManager grid = (GridLayoutManager) recycler.getLayoutManager();
        assertEquals(4, grid.getSpanCount());
        // An entry takes the whole row, so it stays 180dp wide or more.
        assertEquals(4, grid.getSpanSizeLookup().getSpanSize(0));
        assertTrue(recycler.getAdapter() instanceof RssAdapter);
        Rect offsets = new Rect();
        // Offsets for a fresh view from the first decoration: 4dp on every side, rounded to
        // pixels, e.g. 4 at density 1.0, 6 at 1.5, 8 at 2.0.
        recycler.getItemDecorationAt(0).getItemOffsets(offsets, new View(feedList), recycler, new RecyclerView.State());
        int space = Math.round(4.0f * feedList.getResources().getDisplayMetrics().density);
        assertEquals(new Rect(space, space, space, space), offsets);
    }

    @Test
    @Config(qualifiers = "w1200dp-h600dp-land")
    public void wideLandscapeFeedListStopsAtItsLandscapeMaximum() {
        Rss83323 feedList = Robolectric.buildActivity(Rss83323.class).setup().get();
        RecyclerView recycler = (RecyclerView) feedList.findViewById(R.id.recycler);
        // 1200dp holds six spans of 180dp; getLayoutMaxSpansLandscape() keeps 5.
        GridLayoutManager grid = (GridLayoutManager) recycler.getLayoutManager();
        assertEquals(5, grid.getSpanCount());
        // At five spans the first item takes a single span, not the whole row it takes in the
        // default configuration.
        assertEquals(1, grid.getSpanSizeLookup().getSpanSize(0));
    }
}
