/*
 * Concrete detail screen that pages through a channel's entries, one fragment per cursor row,
 * inside the rss_details_main layout's WebViewPager. Each page gets the row's title, link, best
 * available body and a relative publish date, plus the openLinkInApp flag. The options menu offers
 * refresh only when links open in app and the current row has a link.
 */
package com.mivorio.dev137436.app270580;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {

    @Override
    public String[] getParentClassNamesArray() {
        // Returns an empty array, so no parent class names are supplied.
        return new String[0];
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A non-static inner class, so createFragment can read the activity's openLinkInApp.
     */
    public final class ContentPagerAdapter extends CursorFragmentPagerAdapter
    {
        public ContentPagerAdapter(Context context, FragmentManager fm) {
            super(context, fm);
        }

        @Override
        public final Fragment createFragment(Cursor cursor)
        {
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            // The body falls back from content to description to summary, ending at "" when all
            // are empty.
            String content = getItemContent(cursor);

            // Stays "" when pubdate is null, empty or fails to parse; otherwise it is formatted
            // relative to the current time.
            String formattedDate = "";
            String pubDate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
            if (pubDate != null && !pubDate.equals("")) {
                Date inDate = DateParser.parse(pubDate);
                Date today = new Date();
                if (inDate != null) {
                    formattedDate = DateParser.formatRelative(inDate, today);
                }
            }

            return RSSContentFragment.newInstance(title, link, content, formattedDate, openLinkInApp);
        }
    }

    @Override
    protected final CursorFragmentPagerAdapter createPagerAdapter() {
        return new ContentPagerAdapter(this, getSupportFragmentManager());
    }

    @Override
    protected final ViewPager createViewPager() {
        // The view with id pager must be a WebViewPager, or this cast throws ClassCastException.
        return (WebViewPager) findViewById(R.id.pager);
    }

    /**
     * Chooses the menu from the current page's link. The refresh menu is used only when opening in
     * app and the link is non-empty. Before the cursor loads, or when it has no row for the current
     * page, link stays "" and the no-refresh menu is used.
     */
    @Override
    protected final int getOptionsMenuResource() {
        String link = "";

        Cursor cursor = pagerAdapter.getCursor();
        if (cursor != null) {
            if (viewPager != null && cursor.moveToPosition(viewPager.getCurrentItem())) {
                link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            }
        }

        if (openLinkInApp && link != null && !link.equals("")) {
            return R.menu.rss_content_options_menu;
        } else
            return R.menu.rss_content_options_menu_no_refresh;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void setContentView()
    {
        // This layout must contain the pager that createViewPager looks up and the contentAdLayout
        // used for ads.
        setContentView(R.layout.rss_details_main);
    }
}
