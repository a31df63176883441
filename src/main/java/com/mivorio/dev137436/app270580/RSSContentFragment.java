/*
 * Shows one feed entry, with everything it needs kept in the fragment's arguments bundle. The
 * options menu is turned on only for in-app link pages, so Refresh exists only where there is a
 * live page to reload. onCreateView fills the title and date, then either loads the link or
 * renders the stored HTML. The only state beyond the arguments is the web view reference that
 * Refresh uses.
 */
package com.mivorio.dev137436.app270580;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * One page of the entry pager: the entry's title, date and HTML content, or the linked page itself
 * when it opens links in the app (then the Refresh item reloads it).
 */
public class RSSContentFragment extends Fragment {
    /**
     * Assigned in onCreateView, so it is null until the view exists; the Refresh handler checks
     * for that.
     */
    private ExtendedWebView webView;

    /**
     * Putting the values in the arguments rather than in fields lets the framework rebuild the
     * fragment with the same entry after recreation.
     */
    public static RSSContentFragment newInstance(String title, String link, String content, String date, boolean openLinkInApp) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("content", content);
        args.putString("date", date);
        args.putBoolean("openLinkInApp", openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same flag decides the content branch in onCreateView, so only fragments showing a
        // live page get a Refresh item.
        setHasOptionsMenu(getArguments().getBoolean("openLinkInApp"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(args.getString("title"));
        TextView date = (TextView) view.findViewById(R.id.date);
        date.setText(args.getString("date"));
        // A null or empty date leaves the view with no text, and it is then hidden instead of
        // leaving a blank line.
        date.setVisibility(date.length() > 0 ? View.VISIBLE : View.GONE);

        webView = (ExtendedWebView) view.findViewById(R.id.content);
        String link = args.getString("link");
        // With the flag set but a null or empty link, the page falls back to the stored HTML
        // content.
        if (args.getBoolean("openLinkInApp") && link != null && !link.equals("")) {
            // Links followed in the page stay in this view.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(link);
        } else {
            // The link serves as the base URL, so relative links and images in the content resolve
            // against the entry's page.
            webView.loadDataWithBaseURL(link, args.getString("content"), "text/html", "utf-8", null);
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Skips the reload when the item arrives before onCreateView has set the view.
        if (item.getItemId() == R.id.refresh && webView != null) {
            webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
