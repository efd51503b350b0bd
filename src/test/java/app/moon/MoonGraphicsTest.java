/*
 * Renders the moon picture for three 2024 instants and measures how much of the disk is lit,
 * expecting about none, about half and about all of it. Native graphics mode is needed so that
 * drawMoon produces real pixels to read back.
 */
package app.moon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoonGraphicsTest {
    /** Share of the disk's pixels lit above the earthshine on the dark side. */
    private static double litFraction(int month, int day, int hour, int minute) {
        long time = new DateTime(2024, month, day, hour, minute, DateTimeZone.UTC).getMillis();
        Bitmap moon = new MoonGraphics(RuntimeEnvironment.getApplication(), time).drawMoon(100);
        int disk = 0, lit = 0;
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                // Pixel centres are measured from 49.5, the middle of a 100 px image; a radius of
                // 45 leaves the outer 5 px ring out of the count.
                if (Math.hypot(x - 49.5, y - 49.5) > 45) continue;
                disk++;
                int pixel = moon.getPixel(x, y);
                // A pixel counts as lit when its channel sum exceeds 135, an average above 45 per
                // channel.
                if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) > 3 * 45) lit++;
            }
        }
        return (double) lit / disk;
    }

    @Test
    public void litShareOfTheDiskFollowsThePhase() {
        // Apr 8 18:21 and Apr 15 19:13 are the instants MoonPhaseTest checks as a new moon and a
        // first quarter.
        assertEquals(0, litFraction(4, 8, 18, 21), 0.02);
        double firstQuarter = litFraction(4, 15, 19, 13);
        assertTrue("first quarter lit " + firstQuarter, firstQuarter > 0.3 && firstQuarter < 0.6);
        assertEquals(1, litFraction(4, 23, 23, 49), 0.02);
    }
}
