/*
 * Stores RSS channels and their entries in SQLite and exposes them through content URIs for
 * channel and entry lists, single rows and per-channel entry lists. The static matcher turns each
 * URI into a code that picks the table and, for single rows, an _id condition taken from path
 * segment 1. Inserts deduplicate: a channel is reused when title and link match, and an entry is
 * matched by guid or by title, thumbnail and pubdate, then rewritten only as the change rules
 * allow. Building the helper prunes old entries and their thumbnail files, whose paths point into
 * the external cache directory held in a static field.
 */
package com.mivorio.dev137436.app270580;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RSSFeedProvider extends SQLiteContentProvider {
    /**
     * Created lazily by getDatabaseHelper and kept for the provider's lifetime; the transaction
     * methods and query reach the database through the database field instead.
     */
    private DatabaseHelper dbHelper;

    /**
     * Static so that the static deleteThumbnails can read it; assigned from the context's external
     * cache directory whenever a helper is built, and null when that directory is unavailable,
     * which insertion checks before building a thumbnail path.
     */
    private static File thumbDir;

    /**
     * URIs that match no pattern yield NO_MATCH, which ends in an IllegalArgumentException in
     * every method below.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int CHANNEL_LIST = 1;
    private static final int CHANNEL_ID = 2;
    private static final int ENTRY_LIST = 3;
    private static final int ENTRY_ID = 4;
    private static final int ENTRY_FROM_CHANNEL_LIST = 5;
    private static final int CHANNEL_ICON_ID = 7;

    /**
     * Each public column name maps to the same SQL column; query installs these maps only for list
     * URIs, so requested columns are resolved through them there.
     */
    private static HashMap<String, String> channelProjectionMap;
    private static HashMap<String, String> entryProjectionMap;

    static {
        // The # wildcard matches one numeric segment, so in every single-row URI the id is path
        // segment 1, which the methods below read with getPathSegments().get(1).
        uriMatcher.addURI("com.mivorio.dev137436.app270580.provider.RSSFeed", "channels", CHANNEL_LIST);
        uriMatcher.addURI("com.mivorio.dev137436.app270580.provider.RSSFeed", "channels/#", CHANNEL_ID);
        uriMatcher.addURI("com.mivorio.dev137436.app270580.provider.RSSFeed", "channels/#/icon", CHANNEL_ICON_ID);
        uriMatcher.addURI("com.mivorio.dev137436.app270580.provider.RSSFeed", "entries", ENTRY_LIST);
        uriMatcher.addURI("com.mivorio.dev137436.app270580.provider.RSSFeed", "entries/#", ENTRY_ID);
        uriMatcher.addURI("com.mivorio.dev137436.app270580.provider.RSSFeed", "entrieslist/#", ENTRY_FROM_CHANNEL_LIST);

        channelProjectionMap = new HashMap<String, String>();
        channelProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
        channelProjectionMap.put("title", "title");
        channelProjectionMap.put("last_update", "last_update");
        channelProjectionMap.put("link", "link");

        entryProjectionMap = new HashMap<String, String>();
        entryProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
        entryProjectionMap.put("channel_id", "channel_id");
        entryProjectionMap.put("title", "title");
        entryProjectionMap.put("description", "description");
        entryProjectionMap.put("summary", "summary");
        entryProjectionMap.put("content", "content");
        entryProjectionMap.put("guid", "guid");
        entryProjectionMap.put("link", "link");
        entryProjectionMap.put("pubdate", "pubdate");
        entryProjectionMap.put("updated", "updated");
        entryProjectionMap.put("author", "author");
        entryProjectionMap.put("thumb", "thumb");
        entryProjectionMap.put("has_been_read", "has_been_read");
        entryProjectionMap.put("last_update", "last_update");
        entryProjectionMap.put("media_link", "media_link");
        // _data holds the local thumbnail file path: openFile serves the file named there, and
        // trimOldEntries deletes it before removing the row.
        entryProjectionMap.put(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATA);
    }


    /**
     * Creates the two tables at schema version 4, migrates older versions, and prunes over-full
     * channels each time it is constructed.
     */
    static final class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "rssfeed.db", null,
                  4);
            // Assigned before trimming because getWritableDatabase inside trimOldEntries may run
            // onUpgrade, and an upgrade that recreates the tables calls deleteThumbnails, which
            // reads this field.
            thumbDir = context.getExternalCacheDir();
            trimOldEntries();
        }

        /**
         * Deletes every file listed in the cache directory, not only files named by entries;
         * called only from the drop-and-recreate branch of onUpgrade.
         */
        private static void deleteThumbnails() {
            if (thumbDir.isDirectory()) {
                String[] thumbs = thumbDir.list();
                for (int i = 0; i < thumbs.length; i++) {
                    new File(thumbDir, thumbs[i]).delete();
                }
            }
        }

        /**
         * Once a channel holds more than 200 entries, keep only its 100 newest ones
         */
        private void trimOldEntries() {
            SQLiteDatabase db = getWritableDatabase();

            Cursor entries = null;

            // getLong(0) below relies on _id being the first column of the channel table, as
            // onCreate defines it.
            Cursor channels = db.rawQuery("SELECT * FROM rssfeed_channel", null);
            if (channels != null && channels.moveToFirst()) {
                do {
                    // Get the ID of the current Channel
                    long channelId = channels.getLong(0);

                    // Count the number of entries for this channel
                    SQLiteStatement statement = db.compileStatement("SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id=" + channelId);
                    long count = statement.simpleQueryForLong();
                    statement.close();
                    // A channel is pruned only above 200 entries, and then down to 100; a channel
                    // with exactly 200 is left alone.
                    if (count > 200) {
                        // Closes the cursor left from an earlier channel before it is replaced;
                        // the last one is closed after the loop.
                        if (entries != null) entries.close();
                        // Ordering by pubdate descending and skipping 100 rows leaves the older
                        // rows; LIMIT -1 means no upper bound in SQLite. Example: a channel with
                        // 250 entries selects its 150 oldest.
                        entries = db.rawQuery("SELECT * FROM rssfeed_entry WHERE _id in( " +
                                "SELECT _id FROM rssfeed_entry WHERE channel_id=" + channelId +
                                " ORDER BY pubdate" +
                                " DESC LIMIT -1 OFFSET 100)", null);
                        // Thumbnail files are removed before the rows, because the rows hold the
                        // only record of their paths.
                        if (entries.moveToFirst()) {
                            do {
                                // Looked up by name since the row comes from SELECT *; if the
                                // column is absent, deletion is skipped and the rows are still
                                // removed below.
                                int _dataColIndex = entries.getColumnIndex(MediaStore.MediaColumns.DATA);
                                if (_dataColIndex != -1) {
                                    String thumbnailPath = entries.getString(_dataColIndex);
                                    File thumbnailFile = new File(thumbnailPath);
                                    if (thumbnailFile.exists()) {
                                        thumbnailFile.delete();
                                    }
                                }
                            } while (entries.moveToNext());
                        }

                        // Same subquery as the select above, so the rows removed are exactly those
                        // whose files were just deleted.
                        db.execSQL("DELETE FROM rssfeed_entry WHERE _id in( " +
                                "SELECT _id FROM rssfeed_entry WHERE channel_id=" + channelId +
                                " ORDER BY pubdate" +
                                " DESC LIMIT -1 OFFSET 100)");
                    }
                } while (channels.moveToNext());
            }
            if (channels != null) channels.close();
            if (entries != null) entries.close();
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // title and link are each UNIQUE on their own, so inserting a channel that repeats
            // only one of them fails the constraint; insert then returns a negative id and
            // insertInTransaction throws.
            db.execSQL("CREATE TABLE rssfeed_channel (" +
                       "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                       "title TEXT UNIQUE," +
                       "link TEXT UNIQUE," +
                       "last_update TEXT" + ");");
            // _id must remain the first column, since several lookups read it with getLong(0);
            // _data is the thumbnail path served by openFile.
            db.execSQL("CREATE TABLE rssfeed_entry (" +
                       "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                       "channel_id INTEGER," +
                       "title TEXT," +
                       "description TEXT," +
                       "summary TEXT," +
                       "content TEXT," +
                       "link TEXT," +
                       "pubdate TEXT," +
                       "updated TEXT," +
                       "author TEXT," +
                       "thumb TEXT," +
                       "has_been_read boolean," +
                       "media_link TEXT," +
                       "guid TEXT," +
                       "last_update TEXT," +
                       "_data TEXT" + ");");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int fromVersion, int toVersion) {
            assert (toVersion == 4);

            // Known upgrade path: add the columns missing in the older version
            if (toVersion == 4 && fromVersion > 0 && fromVersion <= 4) {
                switch (fromVersion) {
                    case 1:
                        try {
                            db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN media_link TEXT");
                        } catch (SQLException e) {
                            // ignore and continue with the next column
                        }
                        // Fall through to next case

                    case 2:
                        try {
                            db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN guid TEXT");
                        } catch (SQLException e) {
                            // ignore and continue with the next column
                        }
                        // Fall through to next case

                    case 3:
                        try {
                            db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN last_update TEXT");
                        } catch (SQLException e) {
                            // ignore
                        }
                        break;

                    case 4:
                        break;
                }
            } else {
                // Unhandled update - simply delete and recreate the tables
                db.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
                db.execSQL("DROP TABLE IF EXISTS rssfeed_entry");
                deleteThumbnails();
                onCreate(db);
            }
        }
    }

    @Override
    public final int updateInTransaction(Uri uri, ContentValues values, String where,
           String[] whereArgs) {
        SQLiteDatabase db = database.getWritableDatabase();
        String table;
        switch (uriMatcher.match(uri)) {
        // For a single-row URI the id condition is prepended and any caller clause kept in
        // parentheses, then the case falls through to set the table. Example: entries/7 with
        // "has_been_read=0" becomes "_id=7 AND (has_been_read=0)".
        case CHANNEL_ID:
            where = BaseColumns._ID + "=" + uri.getPathSegments().get(1)
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
        case CHANNEL_LIST:
            table = "rssfeed_channel";
            break;

        case ENTRY_ID:
            where = BaseColumns._ID + "=" + uri.getPathSegments().get(1)
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
        case ENTRY_LIST:
            table = "rssfeed_entry";
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        int count = db.update(table, values, where, whereArgs);

        // Notify observers of the changed uri
        notifyChange(uri);
        return count;
    }

    @Override
    public final int deleteInTransaction(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = database.getWritableDatabase();

        String table;
        switch (uriMatcher.match(uri)) {
        // Same id-prefixing and fall-through scheme as updateInTransaction, ending in a plain
        // delete on the chosen table.
        case CHANNEL_ID:
            where = BaseColumns._ID + "=" + uri.getPathSegments().get(1)
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
        case CHANNEL_LIST:
            table = "rssfeed_channel";
            break;

        case ENTRY_ID:
            where = BaseColumns._ID + "=" + uri.getPathSegments().get(1)
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
        case ENTRY_LIST:
            table = "rssfeed_entry";
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        int count = db.delete(table, where, whereArgs);

        // Notify observers of the changed uri
        notifyChange(uri);
        return count;
    }

    @Override
    public final SQLiteOpenHelper getDatabaseHelper(Context context) {
        // Built once per provider instance; constructing it also runs the entry trim and may
        // create or upgrade the schema.
        if (dbHelper == null)
            dbHelper = new DatabaseHelper(context);

        return dbHelper;
    }

    /**
     * Compares stored string values against new values with equals for every key, treating two
     * nulls as equal and null against non-null as changed. Old values are strings from a cursor,
     * so a non-string new value never equals its stored text. Example: author is not defaulted on
     * insert, so omitting it while the stored author is non-null counts as a change.
     */
    private static boolean hasChangedFields(Map<String, String> oldFields, ContentValues newFields, List<String> keys) {
        boolean changed = false;
        for (String key: keys) {
            Object oldVal = oldFields.get(key);
            Object newVal = newFields.get(key);
            boolean changedValue;
            if (oldVal != null && newVal != null) {
                changedValue = !oldVal.equals(newVal);
            } else {
                changedValue = oldVal != newVal;
            }

            if (changedValue) {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Returns the _id of the first channel whose title and link both equal the given strings, or
     * null when none does.
     */
    private static Long findChannelId(SQLiteDatabase db, String title, String link) {
        Cursor cursor = null;
        Long result = null;
        try {
            cursor = db.rawQuery("SELECT * FROM rssfeed_channel WHERE title=? AND link=?",
                    new String[] { title, link });
            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * Returns null without querying when guid is null or empty, so such entries are matched only
     * by findEntryByTitleThumb. When a title is given it must match too, so a stored item whose
     * title changed under the same guid is not found here. The returned map holds _id and every
     * other column as text, keyed by column name, for hasChangedFields to compare.
     */
    private static Map<String, String> findEntryByGuid(SQLiteDatabase db, long channelId, String guid, String title) {
        Cursor cursor = null;
        Map<String, String> result = null;
        try {
            String query;
            List<String> params;
            if (guid != null && guid.length() > 0) {
                query = "SELECT * FROM rssfeed_entry WHERE guid=? AND channel_id=?";
                params = new ArrayList<>();
                params.add(guid);
                params.add(Long.toString(channelId));

                if (title != null) {
                    query += " AND title=?";
                    params.add(title);
                }
            } else {
                return result;
            }

            cursor = db.rawQuery(query,
                    params.toArray(new String[params.size()]));
            if (cursor.moveToFirst()) {
                Long id = cursor.getLong(0);
                result = new HashMap<>();
                result.put(BaseColumns._ID, Long.toString(id));
                result.put("updated", cursor.getString(cursor.getColumnIndexOrThrow("updated")));
                for (int i = 1; i < cursor.getColumnCount(); i++) {
                    result.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * Matches title, channel and thumb exactly, plus pubdate only when one is passed; the caller
     * passes null when has_date is false, so a pubdate filled in with the current time does not
     * block matching.
     */
    private static Map<String, String> findEntryByTitleThumb(SQLiteDatabase db, long channelId, String pubdate, String title, String thumbnail) {
        Cursor cursor = null;
        Map<String, String> result = null;
        try {
            String query = "SELECT * FROM rssfeed_entry WHERE title=? AND channel_id=? AND thumb=?";
            List<String> params = new ArrayList<>();
            params.add(title);
            params.add(Long.toString(channelId));
            params.add(thumbnail);

            if (pubdate != null) {
                query += " AND pubdate=?";
                params.add(pubdate);
            }

            cursor = db.rawQuery(query,
                    params.toArray(new String[params.size()]));
            if (cursor.moveToFirst()) {
                Long id = cursor.getLong(0);
                result = new HashMap<>();
                result.put(BaseColumns._ID, Long.toString(id));
                result.put("updated", cursor.getString(cursor.getColumnIndexOrThrow("updated")));
                for (int i = 1; i < cursor.getColumnCount(); i++) {
                    result.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    @Override
    public final Uri insertInTransaction(Uri uri, ContentValues initialValues) {
        // has_date is a flag, not a column: it is read here and removed from the copy below
        // because the entry table has no such column; absent or null counts as true, so pubdate
        // then takes part in matching.
        boolean hasDate = true;
        Boolean _hasDate = initialValues != null ? initialValues.getAsBoolean("has_date") : null;
        if (_hasDate != null)
            hasDate = _hasDate;

        ContentValues values;
        if (initialValues != null) {
            // Copied so the defaults and _data added below never alter the caller's ContentValues.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        if (values.containsKey("has_date")) {
            values.remove("has_date");
        }

        int match = uriMatcher.match(uri);
        SQLiteDatabase db = database.getWritableDatabase();

        final boolean headerChanged;

        Map<String, String> entryMap;

        Uri result;
        switch (match) {
        case CHANNEL_LIST:
            // Make sure that the fields are all set
            if (values.containsKey("title") == false) {
                values.put("title", Resources.getSystem().
                        getString(android.R.string.untitled));
            }
            if (values.containsKey("link") == false) {
                values.put("link", "");
            }
            if (values.containsKey("last_update") == false) {
                values.put("last_update", "");
            }

            // check if it already exists
            Long channelId = findChannelId(
                    db,
                    (String) values.get("title"),
                    (String) values.get("link"));

            // A matching channel returns its existing URI with no write and no notification.
            if (channelId == null) {
                // title serves as the null-column name, which insert uses only for empty values;
                // here title is always present.
                long rowId = db.insert("rssfeed_channel", "title", values);
                if (rowId >= 0) {
                    result = ContentUris.withAppendedId(
                        RssContract.ChannelUris.contentUri, rowId);
                    assert (result != null);

                    notifyChange(result);

                    return result;
                }

                throw new IllegalStateException("could not insert content values: " + values);
            } else {
                return ContentUris.withAppendedId(
                    RssContract.ChannelUris.contentUri, channelId);
            }

        case ENTRY_LIST:
            // Make sure that the fields are all set
            if (values.containsKey("channel_id") == false) {
                values.put("channel_id", 0);
            }
            if (values.containsKey("title") == false) {
                values.put("title", Resources.getSystem().getString(android.R.string.untitled));
            }
            if (values.containsKey("description") == false) {
                values.put("description", "");
            }
            if (values.containsKey("summary") == false) {
                values.put("summary", "");
            }
            if (values.containsKey("content") == false) {
                values.put("content", "");
            }
            if (values.containsKey("link") == false) {
                values.put("link", "");
            }
            if (values.containsKey("pubdate") == false) {
                values.put("pubdate", DateParser.now());
            }
            if (values.containsKey("updated") == false) {
                values.put("updated", "");
            }
            if (values.containsKey("thumb") == false) {
                values.put("thumb", "");
            }
            if (values.containsKey("has_been_read") == false) {
                values.put("has_been_read", false);
            }
            // True only when the caller supplied a non-empty updated stamp; it selects the
            // unconditional overwrite path for a matched entry.
            final boolean hasUpdated = !values.get("updated").equals("");
            if (values.containsKey("media_link") == false) {
                values.put("media_link", "");
            }
            if (values.containsKey("guid") == false) {
                values.put("guid", "");
            }
            // Unlike the other defaults, an empty last_update is also replaced with the current
            // time.
            if (values.containsKey("last_update") == false ||
                values.get("last_update").equals("")) {
                values.put("last_update", DateParser.now());
            }

            Long entryChannelId = values.getAsLong("channel_id");
            // check whether it already exists
            String entryTitle = (String) values.get("title");
            String guid = (String) values.get("guid");
            String thumbnailUrl = (String) values.get("thumb");

            // Lookup order is guid (with title) first, then title, thumb and, when has_date
            // allows, pubdate. Example: with an empty guid the first lookup is skipped and only
            // the second one runs.
            entryMap = findEntryByGuid(db, entryChannelId, guid, entryTitle);
            Long entryId = null;
            if (entryMap == null) {
                String pubDate = null;
                if (hasDate) {
                    pubDate = (String) values.get("pubdate");
                }
                entryMap = findEntryByTitleThumb(db, entryChannelId, pubDate, entryTitle, thumbnailUrl);
            }

            if (entryMap == null) {
                try {
                    // No match in database
                    long entryRowId = db.insert("rssfeed_entry", "title", values);
                    if (entryRowId >= 0) {
                        result = ContentUris.withAppendedId(
                                RssContract.EntryUris.contentUri,
                                entryRowId);
                    } else {
                        throw new IllegalStateException("could not insert content values: "
                                + values);
                    }

                    if (thumbnailUrl != null && !thumbnailUrl.equals("") && thumbDir != null) {
                        if (!thumbDir.exists()) {
                            thumbDir.mkdirs();
                        }

                        File thumbFile = new File(thumbDir, "thumb_" + entryRowId + ".bmp");

                        values.put(MediaStore.MediaColumns.DATA, thumbFile.getPath());
                    } else {
                        // If there is no thumbnail, or no cache dir to keep it in, leave the data
                        // field blank
                        values.put(MediaStore.MediaColumns.DATA, "");
                    }

                    // Writes the values again by row id, now including _data, before observers of
                    // the new entry URI are notified.
                    db.update("rssfeed_entry", values, BaseColumns._ID + "=?", new String[]{String.valueOf(entryRowId)});
                    assert (result != null);
                    notifyChange(result);

                    return result;
                } catch (Exception e) {
                    throw e;
                }
            } else {
                // Found a matching entry
                String entryIdStr = entryMap.get(BaseColumns._ID);
                // The finders always put _id into the map, so entryId is set for every matched
                // entry used below.
                if (entryIdStr != null) {
                    entryId = Long.parseLong(entryIdStr);
                }

                // With a non-empty incoming updated stamp the matched row is overwritten without
                // comparing fields; observers hear of it only when the stored stamp differs.
                // Example: stored stamp A and incoming A rewrites silently, while incoming B also
                // notifies.
                if (hasUpdated && entryId != null) {
                    // Always store the new values, but notify only when the updated stamp changed
                    String oldUpdated = entryMap.get("updated");
                    String newUpdated = (String) values.get("updated");
                    result = ContentUris.withAppendedId(
                            RssContract.EntryUris.contentUri,
                            entryId);
                    db.update("rssfeed_entry", values, BaseColumns._ID + "=?", new String[]{String.valueOf(entryId)});
                    assert (result != null);
                    if (oldUpdated == null || !oldUpdated.equals(newUpdated)) {
                        notifyChange(result);
                    }
                    return result;
                }

                // Do we need to update the existing entry?
                // Header field changes are stored and notified, body field changes are only stored
                final List<String> headerFields = Arrays.asList("title", "pubdate", "updated", "thumb", "media_link");
                headerChanged = hasChangedFields(entryMap, values, headerFields);

                final List<String> bodyFields = Arrays.asList("description", "summary", "content", "link", "author", "last_update");
                boolean bodyChanged = hasChangedFields(entryMap, values, bodyFields);

                // A body-only change such as a new description is written but raises no
                // notification.
                if (headerChanged || bodyChanged) {
                    result = ContentUris.withAppendedId(
                        RssContract.EntryUris.contentUri,
                        entryId);

                    db.update("rssfeed_entry", values, BaseColumns._ID + "=?", new String[]{String.valueOf(entryId)});

                    assert (result != null);

                    if (headerChanged) {
                        notifyChange(result);
                    }

                    return result;
                }
            }

            // Reached when no compared field differs: nothing is written or notified, but the
            // caller still gets the existing entry's URI.
            return ContentUris.withAppendedId(RssContract.EntryUris.contentUri, entryId);
        }

        // Every URI other than the two list URIs ends here, single-row URIs included.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // List URIs get the vnd.android.cursor.dir prefix and single rows vnd.android.cursor.item;
        // the channel icon pattern has no case and falls to the default.
        switch (uriMatcher.match(uri)) {
        case CHANNEL_LIST:
            return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel";

        case CHANNEL_ID:
            return "vnd.android.cursor.item/vnd.mivorio.rssfeed.channel";

        case ENTRY_LIST:
            return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
        case ENTRY_FROM_CHANNEL_LIST:
            return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";

        case ENTRY_ID:
            return "vnd.android.cursor.item/vnd.mivorio.rssfeed.entry";

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only single-entry URIs are served; openFileHelper opens the file named by the row's
        // _data column, which insertion set to the thumbnail path.
        switch (uriMatcher.match(uri)) {
        case ENTRY_ID:
            try {
                return openFileHelper(uri, mode);
            } catch (FileNotFoundException e) {
                throw new FileNotFoundException();
            }
        }

        throw new IllegalArgumentException("openFile only supported for entry id");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String orderBy = sortOrder;

        // Single-row URIs install no projection map, so the caller's projection passes through as
        // given; entry lists without a sort order default to newest pubdate first.
        switch (uriMatcher.match(uri)) {
        case CHANNEL_LIST:
            qb.setTables("rssfeed_channel");
            qb.setProjectionMap(channelProjectionMap);
            break;

        case CHANNEL_ID:
            qb.setTables("rssfeed_channel");
            qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
            break;

        case ENTRY_LIST:
            qb.setTables("rssfeed_entry");
            qb.setProjectionMap(entryProjectionMap);
            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "pubdate DESC";
            }
            break;

        case ENTRY_ID:
            qb.setTables("rssfeed_entry");
            qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
            break;

        case ENTRY_FROM_CHANNEL_LIST:
            qb.setTables("rssfeed_entry");
            // The channel id from path segment 1 is appended as a literal condition and combined
            // with any caller selection.
            qb.appendWhere("channel_id=" + uri.getPathSegments().get(1));
            qb.setProjectionMap(entryProjectionMap);
            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "pubdate DESC";
            }
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Get the database and run the query
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

        // Tell the cursor what uri to watch, so it knows when its source data
        // changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

}
