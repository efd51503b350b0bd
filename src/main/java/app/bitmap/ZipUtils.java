package app.bitmap;

import dev.raltelio.BaseApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class ZipUtils {
    private static final String TAG = "Zipper";
    private static final BaseApplication.LoggingConfig log = BaseApplication.debugState;

    /**
     * Each file is stored under its name after the last '/'. Two files with the same base name
     * make ZipOutputStream throw. Missing files are skipped, and target is overwritten.
     */
    public static void zipFiles(String target, String... files) throws IOException {
        final BufferedOutputStream b = new BufferedOutputStream(new FileOutputStream(target));
        ZipOutputStream zout = new ZipOutputStream(b);
        try {
            String file;
            final byte[] buffer = new byte[2048];

            int nread;
            for (String filename : files) {
                if (log.enabled) {
                    android.util.Log.v(TAG, "zip, adding: " + filename);
                }
                try {
                    file = filename;
                    final BufferedInputStream fis = new BufferedInputStream(new FileInputStream(file), buffer.length);
                    // Drops directories, so the archive is flat.
                    final ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/") + 1));
                    zout.putNextEntry(entry);
                    while ((nread = fis.read(buffer, 0, buffer.length)) != -1) {
                        zout.write(buffer, 0, nread);
                    }
                    fis.close();
                } catch (FileNotFoundException notFoundException) {
                    if (log.enabled) android.util.Log.w(TAG, "zip, not found:" + filename);
                }
            }
        } finally {
            // Closing the zip writes its central directory and also closes the buffered and file
            // streams beneath it.
            zout.close();
        }
    }
}
