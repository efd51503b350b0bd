/*
 * Maps rows of the moon_placemark table to Placemark objects through Room's SQLite layer. Every
 * lookup method follows the same sequence: acquire a pooled RoomSQLiteQuery, bind its arguments in
 * placeholder order, assert the call is not inside a suspending transaction, run it with
 * DBUtil.query, resolve column indexes by name, build one Placemark per row, and then close the
 * cursor and release the statement in a finally block. The single-result lookups return null when
 * nothing matches. The array lookups size their result from the row count. searchSuggestions
 * instead hands its Cursor back open, so the caller must close it.
 */
package data;

import android.database.Cursor;

import app.dravaza.map.Placemark;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.Collections;
import java.util.List;

/**
 * Every query runs through the one RoomDatabase held here, and no other state is shared between
 * calls, so each method stands alone.
 */
public final class PlacemarkDaoImpl implements PlacemarkDao {
    /**
     * This is the database the constructor receives. Each query is executed against it and checked
     * against it for a suspending transaction.
     */
    private final RoomDatabase database;

    public PlacemarkDaoImpl(final RoomDatabase database) {
        this.database = database;
    }

    // This DAO needs no type converters.
    public static List getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Finds a placemark whose name or clean_name exactly equals the argument. It returns the first
     * row the cursor yields, or null when no row matches.
     */
    @Override
    public Placemark findByName(final String name) {
        // Both placeholders compare against the same value, so a caller can pass either form of
        // the name and the query matches whichever column holds it.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("select * from moon_placemark  where (name = ? or clean_name = ?)", 2);
        statement.bindString(1, name);
        statement.bindString(2, name);
        // Fails before any I/O if this blocking query is reached from inside a coroutine
        // transaction, which Room runs on a different connection.
        this.database.assertNotSuspendingTransaction();
        // No cancellation signal is passed, so the query runs to completion once started.
        final Cursor cursor = DBUtil.query(this.database, statement, false, null);
        try {
            // Column indexes are resolved by name rather than by position, so the select * order
            // does not matter. A missing column fails here before any row is read.
            final int columnId = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
            final int columnName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            final int columnCleanName = CursorUtil.getColumnIndexOrThrow(cursor, "clean_name");
            final int columnApprovalDt = CursorUtil.getColumnIndexOrThrow(cursor, "approval_dt");
            final int columnOrigin = CursorUtil.getColumnIndexOrThrow(cursor, "origin");
            final int columnTextTransform = CursorUtil.getColumnIndexOrThrow(cursor, "text_transform");
            final int columnZoom = CursorUtil.getColumnIndexOrThrow(cursor, "zoom");
            final int columnDiameter = CursorUtil.getColumnIndexOrThrow(cursor, "diameter");
            final int columnCenterLon = CursorUtil.getColumnIndexOrThrow(cursor, "center_lon");
            final int columnCenterLat = CursorUtil.getColumnIndexOrThrow(cursor, "center_lat");
            final int columnCode = CursorUtil.getColumnIndexOrThrow(cursor, "code");
            final int columnMinLon = CursorUtil.getColumnIndexOrThrow(cursor, "min_lon");
            final int columnMaxLon = CursorUtil.getColumnIndexOrThrow(cursor, "max_lon");
            final int columnMinLat = CursorUtil.getColumnIndexOrThrow(cursor, "min_lat");
            final int columnMaxLat = CursorUtil.getColumnIndexOrThrow(cursor, "max_lat");
            final int columnLink = CursorUtil.getColumnIndexOrThrow(cursor, "link");
            final int columnPatronymicLon = CursorUtil.getColumnIndexOrThrow(cursor, "patronymic_lon");
            Placemark placemark = null;
            // If several rows match, only the first is read and the rest are ignored. With zero
            // rows, placemark stays null.
            if (cursor.moveToFirst()) {
                // Arguments follow the Placemark constructor order, not the column order.
                // patronymic_lon is the only column checked for SQL NULL, which is kept as null
                // rather than read as a number.
                placemark = new Placemark(cursor.getInt(columnId), cursor.getString(columnName), cursor.getString(columnCleanName), cursor.getString(columnApprovalDt), cursor.getString(columnOrigin), cursor.getInt(columnTextTransform), cursor.getFloat(columnZoom), cursor.getFloat(columnDiameter), cursor.getFloat(columnCenterLon), cursor.getFloat(columnCenterLat), cursor.getString(columnCode), cursor.getFloat(columnMinLon), cursor.getFloat(columnMaxLon), cursor.getFloat(columnMinLat), cursor.getFloat(columnMaxLat), cursor.getString(columnLink), cursor.isNull(columnPatronymicLon) ? null : cursor.getFloat(columnPatronymicLon));
            }
            return placemark;
        }
        finally {
            // The cursor is closed before the statement is released back to Room's pool, and both
            // steps run on success or on a mapping exception.
            cursor.close();
            statement.release();
        }
    }

    /**
     * Returns a live cursor of _id, name and single_line for matching names. It is shaped for
     * suggestion lists, and the caller owns closing it.
     */
    @Override
    public Cursor searchSuggestions(final String pattern) {
        // The pattern goes to LIKE unchanged, so the caller supplies any % or _ wildcards. For
        // example, "Ar%" matches names starting with Ar in either column. single_line replaces
        // newlines in name with spaces. Rows come lowest zoom first and then largest diameter
        // first.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("select _id, name, replace(name, '\n', ' ') single_line  from moon_placemark  where (name like ? or clean_name like ?)  order by zoom asc, diameter desc", 2);
        statement.bindString(1, pattern);
        statement.bindString(2, pattern);
        // The cursor is returned without being closed or iterated, so no placemark is built here.
        return this.database.query(statement);
    }

    /**
     * Returns placemarks near a point, filtered by zoom and by a square window around the point
     * whose size shrinks as zoom grows. Results are sorted by increasing planar distance.
     */
    @Override
    public Placemark[] findNearby(final double lat, final double lon, final float zoom) {
        // distance is the squared difference in latitude plus the squared difference in longitude.
        // No square root is taken, which leaves the sort order unchanged. A row must have zoom no
        // greater than the given zoom. It must also be within 4 levels of it or have a diameter
        // under 10. The window half-width is 2 * (8 - zoom) degrees. At zoom 5 and lat 10 that is
        // 6, giving latitudes from 4 to 16. At zoom 8 the width is zero. Above 8 the lower bound
        // exceeds the upper, and BETWEEN matches nothing.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("select *,    ((? - center_lat) * (? - center_lat) +    (? - center_lon) * (? - center_lon)) as distance  from moon_placemark  where (zoom <= ?)    and ((zoom >= ? - 4) or (diameter < 10))    and center_lat between (? - 2 * (8 - ?)) and (? + 2 * (8 - ?))    and center_lon between (? - 2 * (8 - ?)) and (? + 2 * (8 - ?))  order by distance asc, diameter asc", 14);
        // The 14 bindings must follow placeholder order in the SQL. The pattern is lat twice and
        // lon twice for the distance, then zoom for the two zoom tests, then four (center, zoom)
        // pairs for the window bounds.
        statement.bindDouble(1, lat);
        statement.bindDouble(2, lat);
        statement.bindDouble(3, lon);
        statement.bindDouble(4, lon);
        statement.bindDouble(5, zoom);
        statement.bindDouble(6, zoom);
        statement.bindDouble(7, lat);
        statement.bindDouble(8, zoom);
        statement.bindDouble(9, lat);
        statement.bindDouble(10, zoom);
        statement.bindDouble(11, lon);
        statement.bindDouble(12, zoom);
        statement.bindDouble(13, lon);
        statement.bindDouble(14, zoom);
        this.database.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(this.database, statement, false, null);
        try {
            final int columnId = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
            final int columnName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            final int columnCleanName = CursorUtil.getColumnIndexOrThrow(cursor, "clean_name");
            final int columnApprovalDt = CursorUtil.getColumnIndexOrThrow(cursor, "approval_dt");
            final int columnOrigin = CursorUtil.getColumnIndexOrThrow(cursor, "origin");
            final int columnTextTransform = CursorUtil.getColumnIndexOrThrow(cursor, "text_transform");
            final int columnZoom = CursorUtil.getColumnIndexOrThrow(cursor, "zoom");
            final int columnDiameter = CursorUtil.getColumnIndexOrThrow(cursor, "diameter");
            final int columnCenterLon = CursorUtil.getColumnIndexOrThrow(cursor, "center_lon");
            final int columnCenterLat = CursorUtil.getColumnIndexOrThrow(cursor, "center_lat");
            final int columnCode = CursorUtil.getColumnIndexOrThrow(cursor, "code");
            final int columnMinLon = CursorUtil.getColumnIndexOrThrow(cursor, "min_lon");
            final int columnMaxLon = CursorUtil.getColumnIndexOrThrow(cursor, "max_lon");
            final int columnMinLat = CursorUtil.getColumnIndexOrThrow(cursor, "min_lat");
            final int columnMaxLat = CursorUtil.getColumnIndexOrThrow(cursor, "max_lat");
            final int columnLink = CursorUtil.getColumnIndexOrThrow(cursor, "link");
            final int columnPatronymicLon = CursorUtil.getColumnIndexOrThrow(cursor, "patronymic_lon");
            // The array is sized from the row count before iteration, so every slot is filled by
            // the loop.
            final Placemark[] placemarks = new Placemark[cursor.getCount()];
            int index = 0;
            // A freshly returned cursor sits before the first row, so moveToNext visits every row,
            // starting with the first, in the SQL sort order.
            while (cursor.moveToNext()) {
                placemarks[index] = new Placemark(cursor.getInt(columnId), cursor.getString(columnName), cursor.getString(columnCleanName), cursor.getString(columnApprovalDt), cursor.getString(columnOrigin), cursor.getInt(columnTextTransform), cursor.getFloat(columnZoom), cursor.getFloat(columnDiameter), cursor.getFloat(columnCenterLon), cursor.getFloat(columnCenterLat), cursor.getString(columnCode), cursor.getFloat(columnMinLon), cursor.getFloat(columnMaxLon), cursor.getFloat(columnMinLat), cursor.getFloat(columnMaxLat), cursor.getString(columnLink), cursor.isNull(columnPatronymicLon) ? null : cursor.getFloat(columnPatronymicLon));
                ++index;
            }
            return placemarks;
        }
        finally {
            cursor.close();
            statement.release();
        }
    }

    // The longitude range wraps around, so a center matches when it lies above the first bound or below the second.
    @Override
    public Placemark[] findInRegion(final float zoom, final float minLat, final float maxLat, final float minLon, final float maxLon) {
        // The first SELECT takes centers inside the latitude band whose longitude satisfies the
        // wrap test. This test narrows the result only when minLon is greater than maxLon. With
        // minLon 10 and maxLon 20, every center passes the OR. The second SELECT adds every OC or
        // ME row at or below the zoom, wherever it lies. UNION drops rows that both halves return,
        // and it imposes no particular order.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM moon_placemark where (zoom <= ?)   and (center_lat between ? and ?)   and (center_lon > ? or center_lon < ?) union SELECT * FROM moon_placemark    where (zoom <= ?)       and (code in ('OC', 'ME'))", 6);
        // Zoom is bound twice, at positions 1 and 6, because each half of the UNION filters on it
        // separately.
        statement.bindDouble(1, zoom);
        statement.bindDouble(2, minLat);
        statement.bindDouble(3, maxLat);
        statement.bindDouble(4, minLon);
        statement.bindDouble(5, maxLon);
        statement.bindDouble(6, zoom);
        this.database.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(this.database, statement, false, null);
        try {
            final int columnId = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
            final int columnName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            final int columnCleanName = CursorUtil.getColumnIndexOrThrow(cursor, "clean_name");
            final int columnApprovalDt = CursorUtil.getColumnIndexOrThrow(cursor, "approval_dt");
            final int columnOrigin = CursorUtil.getColumnIndexOrThrow(cursor, "origin");
            final int columnTextTransform = CursorUtil.getColumnIndexOrThrow(cursor, "text_transform");
            final int columnZoom = CursorUtil.getColumnIndexOrThrow(cursor, "zoom");
            final int columnDiameter = CursorUtil.getColumnIndexOrThrow(cursor, "diameter");
            final int columnCenterLon = CursorUtil.getColumnIndexOrThrow(cursor, "center_lon");
            final int columnCenterLat = CursorUtil.getColumnIndexOrThrow(cursor, "center_lat");
            final int columnCode = CursorUtil.getColumnIndexOrThrow(cursor, "code");
            final int columnMinLon = CursorUtil.getColumnIndexOrThrow(cursor, "min_lon");
            final int columnMaxLon = CursorUtil.getColumnIndexOrThrow(cursor, "max_lon");
            final int columnMinLat = CursorUtil.getColumnIndexOrThrow(cursor, "min_lat");
            final int columnMaxLat = CursorUtil.getColumnIndexOrThrow(cursor, "max_lat");
            final int columnLink = CursorUtil.getColumnIndexOrThrow(cursor, "link");
            final int columnPatronymicLon = CursorUtil.getColumnIndexOrThrow(cursor, "patronymic_lon");
            // Because UNION has already removed duplicates, the row count matches the number of
            // distinct placemarks placed in the array.
            final Placemark[] placemarks = new Placemark[cursor.getCount()];
            int index = 0;
            while (cursor.moveToNext()) {
                placemarks[index] = new Placemark(cursor.getInt(columnId), cursor.getString(columnName), cursor.getString(columnCleanName), cursor.getString(columnApprovalDt), cursor.getString(columnOrigin), cursor.getInt(columnTextTransform), cursor.getFloat(columnZoom), cursor.getFloat(columnDiameter), cursor.getFloat(columnCenterLon), cursor.getFloat(columnCenterLat), cursor.getString(columnCode), cursor.getFloat(columnMinLon), cursor.getFloat(columnMaxLon), cursor.getFloat(columnMinLat), cursor.getFloat(columnMaxLat), cursor.getString(columnLink), cursor.isNull(columnPatronymicLon) ? null : cursor.getFloat(columnPatronymicLon));
                ++index;
            }
            return placemarks;
        }
        finally {
            cursor.close();
            statement.release();
        }
    }

    /**
     * Looks up one placemark by its _id. It returns null when no row has that id.
     */
    @Override
    public Placemark findById(final int id) {
        // limit 1 keeps at most one row, so moveToFirst below reads the only candidate.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM moon_placemark  where (_id = ?) limit 1", 1);
        // The int id is widened to a long, which is the only integer binding Room offers.
        statement.bindLong(1, id);
        this.database.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(this.database, statement, false, null);
        try {
            final int columnId = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
            final int columnName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            final int columnCleanName = CursorUtil.getColumnIndexOrThrow(cursor, "clean_name");
            final int columnApprovalDt = CursorUtil.getColumnIndexOrThrow(cursor, "approval_dt");
            final int columnOrigin = CursorUtil.getColumnIndexOrThrow(cursor, "origin");
            final int columnTextTransform = CursorUtil.getColumnIndexOrThrow(cursor, "text_transform");
            final int columnZoom = CursorUtil.getColumnIndexOrThrow(cursor, "zoom");
            final int columnDiameter = CursorUtil.getColumnIndexOrThrow(cursor, "diameter");
            final int columnCenterLon = CursorUtil.getColumnIndexOrThrow(cursor, "center_lon");
            final int columnCenterLat = CursorUtil.getColumnIndexOrThrow(cursor, "center_lat");
            final int columnCode = CursorUtil.getColumnIndexOrThrow(cursor, "code");
            final int columnMinLon = CursorUtil.getColumnIndexOrThrow(cursor, "min_lon");
            final int columnMaxLon = CursorUtil.getColumnIndexOrThrow(cursor, "max_lon");
            final int columnMinLat = CursorUtil.getColumnIndexOrThrow(cursor, "min_lat");
            final int columnMaxLat = CursorUtil.getColumnIndexOrThrow(cursor, "max_lat");
            final int columnLink = CursorUtil.getColumnIndexOrThrow(cursor, "link");
            final int columnPatronymicLon = CursorUtil.getColumnIndexOrThrow(cursor, "patronymic_lon");
            Placemark placemark = null;
            if (cursor.moveToFirst()) {
                placemark = new Placemark(cursor.getInt(columnId), cursor.getString(columnName), cursor.getString(columnCleanName), cursor.getString(columnApprovalDt), cursor.getString(columnOrigin), cursor.getInt(columnTextTransform), cursor.getFloat(columnZoom), cursor.getFloat(columnDiameter), cursor.getFloat(columnCenterLon), cursor.getFloat(columnCenterLat), cursor.getString(columnCode), cursor.getFloat(columnMinLon), cursor.getFloat(columnMaxLon), cursor.getFloat(columnMinLat), cursor.getFloat(columnMaxLat), cursor.getString(columnLink), cursor.isNull(columnPatronymicLon) ? null : cursor.getFloat(columnPatronymicLon));
            }
            return placemark;
        }
        finally {
            cursor.close();
            statement.release();
        }
    }

    /**
     * Returns placemarks whose centers fall inside an ordinary rectangle. It does this without the
     * longitude wrap handling of findInRegion, and it always includes OC and ME rows at or below
     * the zoom.
     */
    @Override
    public Placemark[] findInBox(final float zoom, final float minLat, final float maxLat, final float minLon, final float maxLon) {
        // BETWEEN is inclusive at both ends, so a center lying exactly on minLat, maxLat, minLon
        // or maxLon is returned. If minLon is greater than maxLon, the first half matches no rows,
        // and only the OC and ME rows come back.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM moon_placemark where (zoom <= ?)   and (center_lat between ? and ?)   and (center_lon between ? and ?) union SELECT * FROM moon_placemark    where (zoom <= ?)     and (code in ('OC', 'ME'))", 6);
        statement.bindDouble(1, zoom);
        statement.bindDouble(2, minLat);
        statement.bindDouble(3, maxLat);
        statement.bindDouble(4, minLon);
        statement.bindDouble(5, maxLon);
        statement.bindDouble(6, zoom);
        this.database.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(this.database, statement, false, null);
        try {
            final int columnId = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
            final int columnName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            final int columnCleanName = CursorUtil.getColumnIndexOrThrow(cursor, "clean_name");
            final int columnApprovalDt = CursorUtil.getColumnIndexOrThrow(cursor, "approval_dt");
            final int columnOrigin = CursorUtil.getColumnIndexOrThrow(cursor, "origin");
            final int columnTextTransform = CursorUtil.getColumnIndexOrThrow(cursor, "text_transform");
            final int columnZoom = CursorUtil.getColumnIndexOrThrow(cursor, "zoom");
            final int columnDiameter = CursorUtil.getColumnIndexOrThrow(cursor, "diameter");
            final int columnCenterLon = CursorUtil.getColumnIndexOrThrow(cursor, "center_lon");
            final int columnCenterLat = CursorUtil.getColumnIndexOrThrow(cursor, "center_lat");
            final int columnCode = CursorUtil.getColumnIndexOrThrow(cursor, "code");
            final int columnMinLon = CursorUtil.getColumnIndexOrThrow(cursor, "min_lon");
            final int columnMaxLon = CursorUtil.getColumnIndexOrThrow(cursor, "max_lon");
            final int columnMinLat = CursorUtil.getColumnIndexOrThrow(cursor, "min_lat");
            final int columnMaxLat = CursorUtil.getColumnIndexOrThrow(cursor, "max_lat");
            final int columnLink = CursorUtil.getColumnIndexOrThrow(cursor, "link");
            final int columnPatronymicLon = CursorUtil.getColumnIndexOrThrow(cursor, "patronymic_lon");
            // The array length comes from the UNION result, so rows matched by both halves take a
            // single slot.
            final Placemark[] placemarks = new Placemark[cursor.getCount()];
            int index = 0;
            while (cursor.moveToNext()) {
                placemarks[index] = new Placemark(cursor.getInt(columnId), cursor.getString(columnName), cursor.getString(columnCleanName), cursor.getString(columnApprovalDt), cursor.getString(columnOrigin), cursor.getInt(columnTextTransform), cursor.getFloat(columnZoom), cursor.getFloat(columnDiameter), cursor.getFloat(columnCenterLon), cursor.getFloat(columnCenterLat), cursor.getString(columnCode), cursor.getFloat(columnMinLon), cursor.getFloat(columnMaxLon), cursor.getFloat(columnMinLat), cursor.getFloat(columnMaxLat), cursor.getString(columnLink), cursor.isNull(columnPatronymicLon) ? null : cursor.getFloat(columnPatronymicLon));
                ++index;
            }
            return placemarks;
        }
        finally {
            // The same close-then-release order as the other lookups runs on every exit path. It
            // returns the pooled statement even when building a Placemark throws.
            cursor.close();
            statement.release();
        }
    }
}
