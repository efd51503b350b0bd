/*
 * Serves an alarms table in a SQLite database through the ContentProvider interface, using one
 * SQLiteOpenHelper created in onCreate. A uri with a second path segment is narrowed to one row by
 * whereWithId and argsWithId, which put an _id condition and its argument in front of the caller's
 * own. Successful inserts and every delete and update notify observers of the list uri, and each
 * query cursor watches that same uri, so any row change refreshes all open cursors.
 */
package dev.raltelio.alarm;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.alrovik.moon.android.BuildConfig;

/**
 * Stores alarms in SQLite. content://&lt;package&gt;.alarmprovider/alarm lists them; a row id
 * appended to it addresses one alarm.
 */
public final class AlarmProvider extends ContentProvider {

    public static final Uri alarmUri =
            Uri.parse("content://" + BuildConfig.APPLICATION_ID + ".alarmprovider/alarm");

    private static final String TABLE = "alarms";

    private SQLiteOpenHelper helper;

    private static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Schema version 1; onUpgrade is empty, so raising the version number alone leaves the
            // existing table unchanged.
            super(context, "alarms.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Columns match AlarmContract.AlarmColumns.PROJECTION one for one, in the same order.
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "type TEXT, "
                    + "alarm_offset INTEGER, "
                    + "hour INTEGER, "
                    + "minute INTEGER, "
                    + "days_of_week INTEGER, "
                    + "enabled INTEGER, "
                    + "vibrate INTEGER, "
                    + "label TEXT, "
                    + "sound TEXT, "
                    + "geozone_id INTEGER, "
                    + "alert_type INTEGER, "
                    + "event_parms TEXT, "
                    + "expected_date TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // The database file is opened on the first getReadableDatabase or getWritableDatabase
        // call, not here.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * A uri with a row id limits the selection to that row; its id goes in as a parameter.
     */
    private static String whereWithId(Uri uri, String selection) {
        // ".../alarm" has one segment and keeps the caller's selection; ".../alarm/5" has two and
        // becomes "_id=?", or "_id=? AND (sel)", so the parentheses keep an OR in sel from
        // widening past the row.
        if (uri.getPathSegments().size() < 2) return selection;
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] argsWithId(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) return selectionArgs;
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        // The id goes first to match the leading "_id=?"; for ".../alarm/5" with args {"x"} the
        // result is {"5", "x"}.
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (count > 0) System.arraycopy(selectionArgs, 0, args, 1, count);
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection,
                whereWithId(uri, selection), argsWithId(uri, selectionArgs), null, null, sortOrder);
        // Watches the list uri, not the queried one, so notifications from any row change reach
        // this cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), alarmUri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPathSegments().size() < 2
                ? "vnd.android.cursor.dir/alarm" : "vnd.android.cursor.item/alarm";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        // SQLiteDatabase.insert returns -1 on failure; then no change is announced and null is
        // returned.
        if (id < 0) return null;
        getContext().getContentResolver().notifyChange(alarmUri, null);
        // The row uri is always built on alarmUri, whatever uri was passed in.
        return ContentUris.withAppendedId(alarmUri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(TABLE,
                whereWithId(uri, selection), argsWithId(uri, selectionArgs));
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(alarmUri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(TABLE, values,
                whereWithId(uri, selection), argsWithId(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(alarmUri, null);
        return count;
    }
}
