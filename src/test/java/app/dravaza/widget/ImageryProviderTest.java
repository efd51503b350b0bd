/*
 * Checks that the app's image content provider opens a cache file only when its name has the
 * widget picture form. Two three-byte files are written, and each is requested through a content
 * URI made of the provider authority followed by the file's absolute path.
 */
package app.dravaza.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageryProviderTest {
    @Test
    public void servesOnlyTheWidgetPicturesToTheLauncher() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File picture = new File(context.getCacheDir(), "provider_image_220_52_13_h_1700000000.png");
        File face = new File(context.getCacheDir(), "moon_face_220_h_1700000000.png");
        for (File f : new File[] {picture, face}) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new byte[] {1, 2, 3});
            }
        }
        // Appending picture.getPath() to this root gives a URI whose path is the file's absolute
        // location in the cache directory.
        String root = "content://" + context.getPackageName() + ".imageprovider";

        ParcelFileDescriptor fd = context.getContentResolver()
                .openFileDescriptor(Uri.parse(root + picture.getPath()), "r");
        // Left open: closing a descriptor under Robolectric needs java.io opened to it.
        assertEquals(3, new FileInputStream(fd.getFileDescriptor()).readAllBytes().length);
        // The moon_face file sits in the same directory yet must be refused, so the provider is
        // expected to filter by name, not by directory.
        assertThrows(FileNotFoundException.class, () -> context.getContentResolver()
                .openFileDescriptor(Uri.parse(root + face.getPath()), "r"));
    }
}
