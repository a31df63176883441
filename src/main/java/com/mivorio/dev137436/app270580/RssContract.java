package com.mivorio.dev137436.app270580;

import android.net.Uri;

/**
 * URIs of RSSFeedProvider. Column names are used as string literals by the provider and the screens.
 */
public final class RssContract {
    public static final String AUTHORITY = "com.mivorio.dev137436.app270580.provider.RSSFeed";

    private RssContract() { }

    public static final class ChannelUris {
        public static final Uri contentUri = Uri.parse("content://" + AUTHORITY + "/channels");

        private ChannelUris() { }
    }

    public static final class EntryUris {
        public static final Uri contentUri = Uri.parse("content://" + AUTHORITY + "/entries");

        private EntryUris() { }
    }
}
