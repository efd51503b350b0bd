package app.moon;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the cached moon pictures that are still current: those made for the given quantized
 * time, and full-moon faces, which do not change with it. Used as the keep criteria when older
 * pictures are cleared.
 */
public class MoonFileFilter implements FilenameFilter {
    private final long time;

    public MoonFileFilter(long time) {
        this.time = time;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith("_" + time + ".png") || name.endsWith("_full.png");
    }

    @Override
    public String toString() {
        return "MoonFileFilter.[" + time + "]";
    }
}
