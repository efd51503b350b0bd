/*
 * A content provider that opens a file only when the URI's last path segment starts with
 * "provider_image_". Anything else, including a URI with no path, throws FileNotFoundException,
 * and matching URIs are served by ImageProvider.openFile. openFile is synchronized, so calls on
 * one instance run one at a time.
 */
package app.dravaza.widget;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

import app.ui.ImageProvider;

public final class ImageryProvider extends ImageProvider {

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String pathSegment = uri.getLastPathSegment();
        if (!(pathSegment != null && pathSegment.startsWith("provider_image_"))) {
            throw new FileNotFoundException("Invalid path supplied to " + ImageryProvider.class);
        } else {
            return super.openFile(uri, mode);
        }
    }
}
