/*
 * Serves .png and .jpg files read-only through a content URI, treating the URI's path as a file
 * path; the other provider operations return null or 0. The class is abstract without any abstract
 * member.
 */
package app.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import dev.raltelio.BaseApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;

public abstract class ImageProvider extends ContentProvider {

    /**
     * Debug logging in openFile happens only while this shared config is enabled.
     */
    private static final BaseApplication.LoggingConfig logConfig =
        BaseApplication.debugState;
    private static final String TAG = "ImageProvider";

    // methods that are left unimplemented
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues contentValues) { return null; }
    @Override public int delete(Uri uri, String s, String[] strings) { return 0; }
    @Override public int update(Uri uri, ContentValues contentValues, String s, String[] strings) { return 0; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }

    @Override
    public boolean onCreate() { return false; }

    /**
     * Synchronized, so concurrent opens on one provider run one at a time. The mode argument is
     * not read; files always open read-only.
     */
    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {

        String path = uri.getPath();
        // Checks run in order: a null path, then the extension, which is case-sensitive so .PNG
        // fails, then a slash; each failure throws FileNotFoundException.
        if (path == null) {
            throw new FileNotFoundException("Null path supplied to " +
                    getClass());
        } else if (!path.endsWith(".png") && !path.endsWith(".jpg")) {
            throw new FileNotFoundException("Non-image path supplied to " +
                    getClass());
        } else if (logConfig.enabled) {
            Log.d(TAG, "openFile started, path = " + path);
        }
        if (!path.contains("/")) {
            throw new FileNotFoundException("No parameters supplied to " +
                    getClass());
        }

        // fake up a URI that will fit the file: scheme
        URI androidUri = URI.create("file://" + path);

        ParcelFileDescriptor pdf = ParcelFileDescriptor.open(new File(androidUri),
                ParcelFileDescriptor.MODE_READ_ONLY);
        if (logConfig.enabled) {
            Log.d(TAG, "openFile finished, URI = " + androidUri);
        }
        return pdf;
    }
}
