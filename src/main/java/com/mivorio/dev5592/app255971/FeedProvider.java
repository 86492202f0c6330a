/*
 * Serves the FeedContract tables through a ContentProvider backed by SQLite. Each call first maps
 * its uri to one of four codes, then derives from that code the table, the notification uri and,
 * for row uris, an extra _id test. Queries register for change notices on their table's uri, and
 * writes that change rows send notices there, so open cursors see inserts, updates and deletes.
 * Inserting a channel first looks up its link and returns the stored row instead of adding a
 * duplicate.
 */
package com.mivorio.dev5592.app255971;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the tables of FeedContract in SQLite. A uri ending in an id addresses that one row.
 */
public class FeedProvider extends ContentProvider {

    /**
     * The order matters: table() and tableUri() treat every code up to CHANNEL as the channels
     * table and the rest as items.
     */
    private static final int CHANNELS = 1;
    private static final int CHANNEL = 2;
    private static final int ITEMS = 3;
    private static final int ITEM = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.FeedColumns.TABLE, CHANNELS);
        // "#" matches a numeric segment only, so channels/abc gets NO_MATCH and match() throws.
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.FeedColumns.TABLE + "/#", CHANNEL);
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ItemColumns.TABLE, ITEMS);
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ItemColumns.TABLE + "/#", ITEM);
    }

    /**
     * Created in onCreate. The database itself opens on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new Helper(getContext());
        return true;
    }

    /**
     * Every public method starts here, so a uri of any other shape is rejected before the database
     * is touched.
     */
    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return match;
    }

    private static String table(int match) {
        return match <= CHANNEL ? FeedContract.FeedColumns.TABLE : FeedContract.ItemColumns.TABLE;
    }

    private static Uri tableUri(int match) {
        return match <= CHANNEL ? FeedContract.FeedColumns.CONTENT_URI : FeedContract.ItemColumns.CONTENT_URI;
    }

    /** The selection, narrowed to the uri's row when it names one. */
    private static String where(int match, String selection) {
        if (match != CHANNEL && match != ITEM) {
            return selection;
        }
        // The caller's selection is wrapped in parentheses so an OR inside it stays under the id
        // test: channels/5 with "title=? OR link=?" gives "_id=? AND (title=? OR link=?)".
        return selection == null || selection.isEmpty() ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] whereArgs(int match, Uri uri, String[] selectionArgs) {
        if (match != CHANNEL && match != ITEM) {
            return selectionArgs;
        }
        String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
        // The id goes first because _id=? is the first placeholder from where(): channels/5 with
        // args {"x"} gives {"5", "x"}.
        args[0] = uri.getLastPathSegment();
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        // Only the items list gets the newest-first default. A single item, or the channels, keep
        // whatever order the caller gave, or none.
        if (sortOrder == null && match == ITEMS) {
            sortOrder = FeedContract.ItemColumns.DEFAULT_SORT_ORDER;
        }
        Cursor cursor = helper.getReadableDatabase().query(table(match), projection, where(match, selection),
                whereArgs(match, uri, selectionArgs), null, null, sortOrder);
        // The cursor registers on the table's uri, where writes to that table send their notices,
        // so even a one-row cursor hears of any change to its table.
        cursor.setNotificationUri(getContext().getContentResolver(), tableUri(match));
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        int match = match(uri);
        // For example, items/7 gives a type starting vnd.android.cursor.item/ and ending in
        // .items.
        String kind = match == CHANNELS || match == ITEMS ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/";
        return kind + "vnd." + FeedContract.AUTHORITY + "." + table(match);
    }

    /**
     * Inserts into a table. A channel whose link is already stored is not inserted again: the
     * existing row's uri is returned.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        if (match != CHANNELS && match != ITEMS) {
            throw new IllegalArgumentException("Insert into a table, not " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        // The link column is UNIQUE, so without this lookup a repeated link would make
        // insertOrThrow throw. A found row's uri is returned with no notice, since nothing
        // changed; a channel without a link skips the lookup.
        if (match == CHANNELS && values.getAsString(FeedContract.FeedColumns.LINK) != null) {
            Cursor existing = db.query(FeedContract.FeedColumns.TABLE, new String[]{FeedContract.FeedColumns._ID},
                    FeedContract.FeedColumns.LINK + "=?", new String[]{values.getAsString(FeedContract.FeedColumns.LINK)},
                    null, null, null);
            try {
                if (existing.moveToFirst()) {
                    return ContentUris.withAppendedId(uri, existing.getLong(0));
                }
            } finally {
                // Closing in finally releases the cursor on the early return as well.
                existing.close();
            }
        }
        // insertOrThrow throws SQLException instead of returning -1 when the row cannot be
        // inserted.
        long id = db.insertOrThrow(table(match), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = helper.getWritableDatabase().update(table(match), values, where(match, selection),
                whereArgs(match, uri, selectionArgs));
        // A notice goes out only when rows changed, and it goes to the table's uri even when a row
        // uri was given.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(tableUri(match), null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = helper.getWritableDatabase().delete(table(match), where(match, selection),
                whereArgs(match, uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(tableUri(match), null);
        }
        return count;
    }

    private static final class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            // Schema version 1 in feeds.db; both tables are created on first open.
            super(context, "feeds.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Column names match FeedContract, and link UNIQUE backs the duplicate check in
            // insert.
            db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                    + " link TEXT UNIQUE, last_update TEXT)");
            db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,"
                    + " title TEXT, summary TEXT, description TEXT, content TEXT, link TEXT, media_link TEXT,"
                    + " pubdate TEXT, _data TEXT, thumb TEXT, last_update TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
