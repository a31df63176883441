/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent broadcasts the
 * start, then fetch opens the connection and hands the stream to parse. parse walks the XML
 * events, opening a ContentValues at each item or entry, and readField maps the child elements to
 * provider columns through the putFirst, putDate, attribute and readText helpers. Finished entries
 * get the channel id and are inserted one by one. The finally block sends FEED_PROCESSED whether
 * the fetch succeeds or fails.
 */
package com.mivorio.dev137436.app270580;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fetches one feed (RSS 2.0 or Atom) and inserts its entries into RSSFeedProvider under the channel
 * it is started for (extras URL, CHANNEL_ID, MEDIA_SUPPORT). It
 * broadcasts FEED_STARTING first and FEED_PROCESSED with the URL last, also when the fetch fails.
 * The channel row itself is left to the list screen.
 */
public class RssService extends IntentService {
    private static final String TAG = "RssService";
    static final String FEED_STARTING = "com.mivorio.dev137436.app270580.intent.action.FEED_STARTING";
    static final String FEED_PROCESSED = "com.mivorio.dev137436.app270580.intent.action.FEED_PROCESSED";
    /**
     * Namespace URIs compared against parser.getNamespace(), which gives URIs only because
     * namespace processing is enabled in parse.
     */
    private static final String ATOM = "http://www.w3.org/2005/Atom";
    private static final String MEDIA = "http://search.yahoo.com/mrss/";
    private static final String CONTENT = "http://purl.org/rss/1.0/modules/content/";

    public RssService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // A missing extra yields -1, which is still written as channel_id on every entry.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        // Sent before the try, so every FEED_STARTING is matched by the FEED_PROCESSED in the
        // finally block.
        sendBroadcast(new Intent(FEED_STARTING).putExtra("URL", url));
        try {
            List<ContentValues> entries = fetch(url, intent.getBooleanExtra("MEDIA_SUPPORT", false));
            ContentResolver resolver = getContentResolver();
            for (ContentValues values : entries) {
                // parse knows nothing of channels, so the owning channel is stamped on each entry
                // here.
                values.put("channel_id", channelId);
                resolver.insert(RssContract.EntryUris.contentUri, values);
            }
        } catch (IOException | XmlPullParserException e) {
            Log.w(TAG, "could not refresh " + url, e);
        } finally {
            sendBroadcast(new Intent(FEED_PROCESSED).putExtra("URL", url));
        }
    }

    private static List<ContentValues> fetch(String url, boolean mediaSupport) throws IOException, XmlPullParserException {
        HttpURLConnection connection = Downloads.open(url, null, null, 15000, 30000);
        // try-with-resources closes the stream before the finally block disconnects.
        try (InputStream in = connection.getInputStream()) {
            return parse(in, mediaSupport);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * One ContentValues per RSS item or Atom entry, with the provider's column names. Media
     * thumbnails, image enclosures (thumb) and other enclosures (media_link) are kept only when
     * mediaSupport is set. An entry without a date gets has_date=false.
     */
    static List<ContentValues> parse(InputStream in, boolean mediaSupport) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // Without this, getNamespace returns empty strings and the Atom, Media RSS and
        // content-module branches in readField could never match.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser take it from the XML declaration.
        parser.setInput(in, null);
        List<ContentValues> entries = new ArrayList<>();
        ContentValues entry = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // getName is null for text events, but the event-type tests come first, so equals is
            // only called on tags.
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG && (name.equals("item") || name.equals("entry"))) {
                entry = new ContentValues();
            } else if (event == XmlPullParser.START_TAG && entry != null) {
                readField(parser, entry, mediaSupport);
            } else if (event == XmlPullParser.END_TAG && entry != null && (name.equals("item") || name.equals("entry"))) {
                // An Atom entry with only updated uses it as its date; it was already formatted by
                // putDate, so the copy keeps the same form.
                if (!entry.containsKey("pubdate") && entry.containsKey("updated")) {
                    entry.put("pubdate", entry.getAsString("updated"));
                }
                if (!entry.containsKey("pubdate")) {
                    entry.put("has_date", false);
                }
                entries.add(entry);
                // Clearing entry makes the tags that follow, up to the next item, count as
                // channel-level and be ignored.
                entry = null;
            }
        }
        return entries;
    }

    private static void readField(XmlPullParser parser, ContentValues entry, boolean mediaSupport) throws IOException, XmlPullParserException {
        String name = parser.getName();
        // Unprefixed RSS elements report "" here, so the equals calls below never see null.
        String ns = parser.getNamespace();
        String type = attribute(parser, "type");
        if (ns.equals(MEDIA) || name.equals("enclosure")) {
            String link = attribute(parser, "url");
            // For example, an enclosure with type "image/jpeg" becomes thumb, and one with type
            // "audio/mpeg" becomes media_link.
            boolean image = name.equals("thumbnail") || type.startsWith("image/") || attribute(parser, "medium").equals("image");
            if (mediaSupport && !link.equals("")) {
                putFirst(entry, image ? "thumb" : "media_link", link);
            }
        } else if (ns.equals(ATOM) && name.equals("link")) {
            String rel = attribute(parser, "rel");
            // Only an Atom link with no rel or rel="alternate" is the page link. A plain RSS link
            // has no namespace and is read as text in the last branch.
            if (rel.equals("") || rel.equals("alternate")) {
                putFirst(entry, "link", attribute(parser, "href"));
            } else if (rel.equals("enclosure") && mediaSupport) {
                putFirst(entry, type.startsWith("image/") ? "thumb" : "media_link", attribute(parser, "href"));
            }
        } else if (ns.equals(ATOM) && name.equals("author")) {
            // Its name child is read on its own.
        } else if (ns.equals(ATOM) && name.equals("name")) {
            putFirst(entry, "author", readText(parser));
        } else if (ns.equals(CONTENT) && name.equals("encoded")) {
            // Unlike the putFirst fields, a later content:encoded replaces an earlier one, and
            // empty text is stored as well.
            entry.put("content", readText(parser));
        } else if (name.equals("pubDate") || name.equals("published") || name.equals("date")) {
            putDate(entry, "pubdate", readText(parser));
        } else if (name.equals("updated")) {
            putDate(entry, "updated", readText(parser));
        } else if (name.equals("guid") || name.equals("id")) {
            // The last guid or id read wins.
            entry.put("guid", readText(parser));
        } else if (name.equals("author") || name.equals("creator")) {
            putFirst(entry, "author", readText(parser));
        } else if (name.equals("title") || name.equals("link") || name.equals("description")
                || name.equals("summary") || name.equals("content")) {
            // The element's own name is the column, so Atom summary and content share columns with
            // their RSS counterparts.
            putFirst(entry, name, readText(parser));
        }
    }

    /** Stores the date in DateParser's form; an unreadable date counts as none. */
    private static void putDate(ContentValues entry, String column, String text) {
        Date date = DateParser.parse(text);
        // The first parsable date is kept; later ones are ignored.
        if (date != null && !entry.containsKey(column)) {
            entry.put(column, DateParser.format(date));
        }
    }

    private static void putFirst(ContentValues entry, String column, String value) {
        // Empty values are skipped, so a later element of the same kind can still fill the column.
        if (!entry.containsKey(column) && !value.equals("")) {
            entry.put(column, value);
        }
    }

    private static String attribute(XmlPullParser parser, String name) {
        // A null namespace asks for the attribute without a namespace, which is how RSS and Atom
        // attributes appear.
        String value = parser.getAttributeValue(null, name);
        return value == null ? "" : value.trim();
    }

    /** The text of the current element, nested markup left out. */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = parser.getDepth();
        StringBuilder text = new StringBuilder();
        // The loop stops only at the END_TAG whose depth equals the element's own. For a title at
        // depth 3 holding a <b>, the END_TAG of <b> is at depth 4 and is passed over. The parser
        // is left on the title's END_TAG, so nested children never reach parse's loop.
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() == XmlPullParser.TEXT) {
                // next() reports CDATA sections as TEXT too, so HTML wrapped in CDATA is kept.
                text.append(parser.getText());
            }
        }
        return text.toString().trim();
    }
}
