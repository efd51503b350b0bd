/*
 * Checks that handing a rendered bitmap to the share task writes a JPEG under a FileProvider root.
 * It also checks that the task starts a chooser around an ACTION_SEND intent that carries that
 * file and a text summary built from the label and the phases around the given time.
 */
package app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShareImageTaskTest {
    /** FileProvider keeps each authority's roots in a static map; every test has its own files. */
    @Before
    public void freshFileRoots() {
        // Once the map is cleared, FileProvider rebuilds its roots from this test's application
        // directories on the next lookup.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Test
    public void sharesTheJpegThroughTheShareProviderWithATextSummary() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        long time = new DateTime(2024, 4, 15, 19, 13, DateTimeZone.UTC).getMillis();
        ShareImageTask task = new ShareImageTask(activity, time, "First quarter");

        // The started activity is read right after this call, so the file write and the chooser
        // start are expected to happen within it.
        task.onBitmap(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));

        // getNextStartedActivity takes the intent off the shadow's queue, so it can be read only
        // once.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.alrovik.moon.pro.android.shareprovider", uri.getAuthority());
        // The file may land under the external or the internal share root; the name has eight
        // digits, an underscore and four digits.
        assertTrue(uri.getPath(), uri.getPath().matches("/(external_)?share/Moon_Share_\\d{8}_\\d{4}\\.jpg"));
        String text = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.startsWith("First quarter at "));
        // Around 2024-04-15, the previous new moon and the next full moon fall on Apr 8 and Apr
        // 23.
        assertTrue(text, text.contains("Last New moon: Apr 8") && text.contains("Next Full moon: Apr 23"));
        // The path prefix in the URI decides which cache directory holds the shared file.
        File shared = new File(uri.getPath().startsWith("/external_")
                ? activity.getExternalCacheDir() : activity.getCacheDir(), "share");
        assertTrue(new File(shared, uri.getLastPathSegment()).length() > 0);
    }
}
