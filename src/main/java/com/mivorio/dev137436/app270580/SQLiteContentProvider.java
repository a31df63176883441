/*
 * Wraps each insert, update and delete in a transaction on the helper's writable database and
 * hands the real work to the subclass's *InTransaction method. While that method runs it can call
 * notifyChange to queue URIs in a shared ordered set. endTransaction ends the transaction, then
 * takes and clears the queue under its lock and tells the content resolver about each URI.
 * onCreate must have set the helper before any write call arrives.
 */
package com.mivorio.dev137436.app270580;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Content provider over one SQLite database. insert, update and delete run the subclass's
 * *InTransaction method inside a transaction of the helper's database; the URIs passed to
 * notifyChange meanwhile are notified once the transaction has ended.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * Set in onCreate from getDatabaseHelper; every write method reads its writable database from
     * it, so none may run before onCreate.
     */
    protected SQLiteOpenHelper database;
    /**
     * A linked set, so a URI queued twice before an endTransaction is notified once, in the order
     * it was first queued; guarded by its own monitor because queueing and draining can happen on
     * different threads.
     */
    private final Set<Uri> changedUris = new LinkedHashSet<>();

    public abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    protected abstract Uri insertInTransaction(Uri uri, ContentValues values);

    protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

    @Override
    public boolean onCreate() {
        database = getDatabaseHelper(getContext());
        return true;
    }

    /**
     * Queues uri; its observers are told when the current transaction ends.
     */
    protected void notifyChange(Uri uri) {
        synchronized (changedUris) {
            changedUris.add(uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            Uri result = insertInTransaction(uri, values);
            // Marked successful only after the subclass returns; if it throws, this line is
            // skipped and endTransaction rolls the work back.
            db.setTransactionSuccessful();
            return result;
        } finally {
            // In finally, so the transaction is ended and the queued URIs are sent and cleared
            // whether the call returned or threw.
            endTransaction(db);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            int count = updateInTransaction(uri, values, selection, selectionArgs);
            db.setTransactionSuccessful();
            return count;
        } finally {
            endTransaction(db);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            int count = deleteInTransaction(uri, selection, selectionArgs);
            db.setTransactionSuccessful();
            return count;
        } finally {
            endTransaction(db);
        }
    }

    private void endTransaction(SQLiteDatabase db) {
        // The transaction ends before any observer is told, so an observer that queries on
        // notification does not meet the still-open transaction.
        db.endTransaction();
        Uri[] uris;
        synchronized (changedUris) {
            // Copied and cleared under the lock, then notified outside it, so notifyChange callers
            // never wait on resolver calls; every URI queued by any thread up to now is taken
            // here.
            uris = changedUris.toArray(new Uri[0]);
            changedUris.clear();
        }
        for (Uri uri : uris) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
