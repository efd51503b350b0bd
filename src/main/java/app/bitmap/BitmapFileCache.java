/*
 * Caches bitmaps and downloaded streams as files in the app's internal cache directory and, when
 * chosen, an external cache directory, with a bounded in-memory cache in front of decoded bitmaps.
 * Lookups try external storage before internal storage, and a bitmap loaded from outside the
 * external directory is rewritten there while the internal files sharing its name prefix are
 * deleted. Writes go to external storage first and fall back to internal storage, and stream saves
 * are checked and retried. A static map of per-path usage counters, shared by all instances,
 * supplies the object that readers and writers of one path synchronize on. A static lock guards
 * the one-time wait for storage mounting and the clearing of old external files.
 */
package app.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import cache.CacheStore;
import dev.raltelio.BaseApplication;
import globe.graphics.BitmapUtils;
import memory.MemoryCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BitmapFileCache {

    /**
     * Its enabled flag gates the debug and verbose logs below; warnings and info logs are written
     * regardless.
     */
    private static final BaseApplication.LoggingConfig logConfig = BaseApplication.debugState;
    /**
     * Maps a path string to a UsageCounter that counts the threads currently reading or writing
     * that path and also serves as their shared monitor; entries are created, counted and removed
     * only while holding the map's own monitor.
     */
    private final static ConcurrentHashMap pathCounters = new ConcurrentHashMap<String, UsageCounter>();
    /**
     * Cleared by the first constructor that runs, so only the first instance in the process waits
     * for storage to mount.
     */
    private static boolean waitForStorage = true;
    /**
     * Serializes the storage wait and the flag-file check across all instances, so two
     * constructors cannot both clear external storage.
     */
    private static final Lock ioLock = new ReentrantLock();

    /**
     * LRU map backing memoryCache; with the default entry size of one it holds at most 64 bitmaps
     * and evicts the least recently used when full.
     */
    private static class BoundedMap
            extends androidx.collection.LruCache
            implements CacheStore {

        public BoundedMap() {
            super(64);
        }

        @Override
        public void store(Object key, Object value) {
            put(key, value);
        }
    }

    /**
     * Passed to writeStream to report progress and to stop a transfer early.
     */
    public interface ProgressListener {
        /**
         * @param totalKb The total kilobytes written until now
         */
        void onProgress(float totalKb);
        /**
         * Checked after each chunk is written; returning true makes writeStream throw, delete the
         * partial file and return null.
         */
        boolean isCancelled();
    }

    /**
     * Starts at 1 because a counter is created by the first thread that uses its path.
     */
    private static class UsageCounter {
        private int count;

        private UsageCounter() {
            this.count = 1;
        }
    }

    /**
     * Decoding options with a 32 KB scratch buffer, purgeable flags set and a sample size of 1,
     * meaning no downsampling.
     */
    public static class DecodeOptions extends BitmapFactory.Options {

        public DecodeOptions() {
            // Create a 32k buffer for the input decoding
            inTempStorage = new byte[32 * 1024];

            // Tell the system that our app can handle non-resident memory
            inPurgeable = true;
            inInputShareable = true;

            inSampleSize = 1;
        }
    }

    /**
     * Matches the bare file name: the prefix "img" accepts "img_2.png" but not "a_img.png".
     */
    public static class PrefixFilter implements FilenameFilter {
        private final String prefix;

        public PrefixFilter(CharSequence candidate) {
            this.prefix = candidate.toString();
        }

        public boolean accept(File dir, String name) {
            return name.startsWith(prefix);
        }

        public String toString() {
            return "PrefixFilter.[" + prefix + "]";
        }
    }

    /**
     * Matches the end of the full path built from dir and name, so the pattern may contain a
     * directory tail: "thumbs/a.png" accepts "a.png" inside "/cache/thumbs". An empty pattern
     * accepts every name.
     */
    public static class SuffixFilter implements FilenameFilter {
        private final String pattern;

        public SuffixFilter(CharSequence candidate) {
            this.pattern = candidate.toString();
        }

        public boolean accept(File path, String name) {
            return (new File(path, name)).getPath().endsWith(pattern);
        }

        public String toString() {
            return "SimpleNameFilter.[" + pattern + "]";
        }
    }

    public static class CacheDir extends File {
        public CacheDir(File file, String str) {
            super(file, str);
        }

        /**
         * Path of the app's cache relative to the external storage root, built from the package
         * name.
         */
        private static String externalCachePath(Context context) {
            return "/Android/data/" + context.getPackageName() + "/cache";
        }

        /**
         * Returns null when the context has no external cache dir, so the caller can fall back to
         * internal storage. Otherwise it wraps that dir, or, for an empty path, builds the
         * root-based path by hand and tries to create it; the directory is returned even if
         * creation failed.
         */
        public static CacheDir getAppCacheDir(Context context) {
            File base = context.getExternalCacheDir();
            // Null is passed on, so that caller can choose an internal storage alternative
            if (base == null)
                return null;
            // A non-empty path already includes the package/cache elements
            if (!base.getAbsolutePath().equals(""))
                return new CacheDir(base, "");

            // otherwise build the path by hand on the external storage root
            CacheDir dir = new CacheDir(Environment.getExternalStorageDirectory(), externalCachePath(context));
            if (!dir.exists())
                dir.mkdirs();

            // Logs only when the directory is still missing after mkdirs and logging is enabled.
            if ((!dir.exists()) && BitmapFileCache.getLogConfig().enabled)
                Log.e("FileOperations", "Unable to create external storage dir. Have you requested WRITE_EXTERNAL_STORAGE in your manifest?");

            return dir;
        }
    }

    public String cacheName = null;
    /**
     * Absolute external cache path; stays null when no external directory is available, which
     * makes clearInDirs and the loadBitmap migration skip external storage.
     */
    public String externalPath = null;
    /**
     * Internal cache directory path; null when the context reports no cache directory.
     */
    public String cachePath = null;
    /**
     * Starts true only on devices whose external storage is not emulated; the constructor forces
     * it on when there is no internal cache and off when there is no external directory.
     */
    public boolean useExternal = !Environment.isExternalStorageEmulated();
    /**
     * Holds decoded immutable bitmaps keyed by the name or path they were loaded or saved under.
     */
    protected final MemoryCache memoryCache = new MemoryCache(new BoundedMap());

    /**
     * Waits once for storage, resolves the internal and external base paths, and clears external
     * storage when the internal flag file is missing.
     */
    public BitmapFileCache(Context ctx, String cacheName) {
        final Lock lock = ioLock;
        lock.lock();
        try {
            // pause to let an external storage unit mount
            if (waitForStorage) {
                long startTime = System.currentTimeMillis();
                while (Environment.getExternalStorageState().equals(Environment.MEDIA_CHECKING)) {
                    if (System.currentTimeMillis() - startTime > 15000) {  // 15 seconds
                        Log.w("FileOperations", "...gave up waiting");
                        break;
                    }
                    try {
                        Log.w("FileOperations", "Waiting for SD card to mount...");
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // Cleared even when the wait gave up, so later instances never wait again.
                waitForStorage = false;
            }
        } finally {
            lock.unlock();
        }

        this.cacheName = cacheName;
        Context ctxApp = ctx.getApplicationContext();

        // store the base path for the internal data
        File f = ctxApp.getCacheDir();
        if (f != null)
            cachePath = f.getPath();
        else
            // without an internal cache directory, external storage must be used
            useExternal = true;

        // Reached with useExternal true either by the initial setting or because no internal cache
        // directory exists.
        if (useExternal) {
            // store the base path for the external storage unit (hopefully the SD card)
            File extDir = CacheDir.getAppCacheDir(ctxApp);
            // No external directory: only internal storage is used and externalPath stays null.
            if (extDir == null) {
                useExternal = false;
            } else {
                externalPath = extDir.getAbsolutePath();

                lock.lock();
                try {
                    // The flag lives in internal storage, so once the internal cache is wiped the
                    // next construction clears external storage again. If there is no internal
                    // directory the clearing is skipped.
                    if (f != null && f.exists()) {
                        /*
                        Check for a ".cacheflag" file in the internal cache directory; if it isn't there,
                        delete all old files in the external cache and create the flag. The presence of the
                        flag in the internal storage indicates whether the external storage has already been cleared.
                        */
                        File flagFile = new File(f.getAbsolutePath(), ".cacheflag");
                        if (!flagFile.exists()) {
                            if (logConfig.enabled)
                                Log.d("FileOperations", "Clearing cache");
                            // Null criteria make deleteFiltered list and delete every entry;
                            // File.delete leaves non-empty subdirectories in place.
                            if (extDir.exists())
                                deleteFiltered(extDir.getPath(), null, null);
                            try {
                                // A failed creation is ignored, so the clearing simply runs again
                                // on the next construction.
                                flagFile.createNewFile();
                            } catch (IOException e) {
                                // ignored
                            }
                        }
                    }
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Package-level access so CacheDir can check the logging flag.
     */
    static BaseApplication.LoggingConfig getLogConfig() {
        return logConfig;
    }

    /**
     * Deletes the file or directory, including all of a directory's children.
     * @param f File or directory to delete
     * @return true if everything was deleted, or if the file didn't exist
     */
    public static boolean deleteRecursive(File f) {
        boolean returned;
        if (f.exists()) {
            boolean
                    dirOK = true;           // becomes false if any child of a directory could not be deleted
            if (f.isDirectory()) {
                String dirPrefix = f.getAbsolutePath() + File.separator;
                // Each child goes through deletePath, which recurses; the call comes before "&&
                // dirOK" so every child is still tried after an earlier failure.
                for (String child : f.list())
                    dirOK = deletePath(dirPrefix + child) && dirOK;
            }
            // The directory delete is tried even if a child failed, and succeeds only if it ended
            // up empty.
            returned = f.delete() && dirOK;
        } else {
            returned = true;
        }
        return returned;
    }

    /**
     * Convenience form of deleteRecursive for string paths, such as the builder returned by
     * writeBitmap.
     */
    public static boolean deletePath(CharSequence path) {
        return deleteRecursive(new File(path.toString()));
    }

    /**
     * Depth-first search returning the first file that the filter accepts and that passes
     * validateFile. Because validateFile deletes an accepted file that is empty or unreadable and
     * returns null, the search then continues with the next child. Child order is whatever
     * listFiles returns.
     */
    private String findFirstFile(File path, FilenameFilter filter) {
        String result = null;
        if (path.isDirectory())
        {
            try {
                // listFiles returns null for an unreadable directory; the resulting
                // NullPointerException is caught below and the directory is skipped.
                for (File child : path.listFiles()) {
                    if (TextUtils.isEmpty(result = findFirstFile(child, filter)))
                        continue;
                    break;
                }
            } catch (NullPointerException err) {
                // the directory couldn't be listed; skip it
            }
        } else if (filter.accept(path.getParentFile(), path.getName())) {
            // A minimum length of 0 rejects files with no bytes available.
            CharSequence validPath = validateFile(path.getAbsolutePath(), 0);
            result = validPath == null ? null : validPath.toString();
        }
        return result;
    }

    /**
     * Resolves the directory that will hold hostFile (hostFile itself if it is a directory,
     * otherwise its parent), creates it if needed and adds a .nomedia file. Returns false only
     * when the directory can't be created; a failure to create .nomedia is ignored.
     */
    public static boolean ensureNoMediaDir(File hostFile) {
        File hostDir = hostFile.isDirectory() ? hostFile : hostFile.getParentFile();
        if (!hostDir.exists() && !hostDir.mkdirs())
            return false;

        // adds a blank file named .nomedia to the directory (or reports existing file)
        File flagFile = new File(hostDir.getAbsolutePath(), ".nomedia");
        if (!flagFile.exists()) {
            try {
                flagFile.createNewFile();
            } catch (IOException e) {
                // ignored
            }
        }

        return true;
    }

    /**
     * Copies in 1 KB chunks through a buffered wrapper; closing the wrapper also closes outStream,
     * so the caller must not rely on it afterwards.
     */
    public static void copyFileTo(File sourceFile, OutputStream outStream)
            throws FileNotFoundException {
        try (InputStream inStream = new FileInputStream(sourceFile)) {
            OutputStream out = new BufferedOutputStream(outStream);
            byte[] buffer = new byte[1024];
            int b;

            while ((b = inStream.read(buffer)) > 0) {
                out.write(buffer, 0, b);
            }

            out.flush();
            out.close();
            inStream.close();
        } catch (IOException e) {
            // passed on unchecked, as only FileNotFoundException is declared
            throw BitmapFileCache.<RuntimeException>sneakyThrow(e);
        }

    }

    /**
     * Splits candidatePath on "/": the last element becomes the file-name prefix to clear, and the
     * leading elements, joined with '/' and with doubled slashes collapsed, become the
     * subdirectory inside both caches. For a single element such as "img", subpath stays "" and
     * the base directories are searched for names starting with "img".
     */
    public BitmapFileCache clearPath(String candidatePath, FilenameFilter keepExistingCriteria) {
        String[] parts = (candidatePath.split("/"));
        String subpath = "";
        // A name with no slash produces one element and falls through with subpath "".
        if (parts.length > 1) {
            // the last path element is the filename prefix to search for
            candidatePath = parts[parts.length - 1];
            parts[parts.length - 1] = "";
            subpath = ("/" + MiscUtils.joinChars(parts, '/')).replace("//", "/");
        }

        return clearInDirs(subpath, new PrefixFilter(candidatePath), keepExistingCriteria);
    }

    /**
     * deleteFiltered returns true only when a file in external storage matched the keep criteria;
     * in that case the internal copies are removed instead of being kept alongside. Otherwise the
     * same clearing is applied to internal storage.
     */
    protected BitmapFileCache clearInDirs(String withinPath, FilenameFilter criteria, FilenameFilter keepExistingCriteria) {
        // If external storage is available and has the files, reuse them. If not, deletefiltered internal storage version only.
        if ((externalPath == null) || (!deleteFiltered(externalPath + withinPath, criteria, keepExistingCriteria))) {
            deleteFiltered(cachePath + withinPath, criteria, keepExistingCriteria);
        } else {
            // have reused the external files, now need to delete internal files
            if (keepExistingCriteria != null) {
                // Derives the internal prefix from the keep name up to its first "_": a
                // SuffixFilter for "img_2.png" leads to deleting every internal file starting with
                // "img".
                String keepName = keepExistingCriteria instanceof SuffixFilter
                        ? ((SuffixFilter) keepExistingCriteria).pattern
                        : keepExistingCriteria.toString();
                deleteFiltered(cachePath + withinPath, new PrefixFilter(keepName.split("_")[0]), null);
            } else if (!withinPath.equals(""))
                deleteFiltered(cachePath + withinPath, new SuffixFilter(""), null);
        }

        return this;
    }

    /**
     * Keeps only the last element of target, split on the platform separator, as a suffix to
     * preserve; an empty target preserves nothing. For example, clearNamed("thumbs/img",
     * "x/img_2.png") clears names starting with "img" in thumbs but keeps paths ending in
     * "img_2.png".
     */
    public BitmapFileCache clearNamed(String subpath, String target) {
        String[] parts = target.split(File.separator);
        if (parts.length > 1)
            target = parts[parts.length - 1];

        return clearPath(subpath, target.equals("") ? null : new SuffixFilter(target));
    }

    /**
     * Lists entries in path that match criteria (all entries when criteria is null), deletes those
     * that don't match keepExistingCriteria, and returns true if at least one was kept. A missing
     * or unlistable directory yields a null list and false.
     */
    public boolean deleteFiltered(String path, FilenameFilter criteria, FilenameFilter keepExistingCriteria) {
        boolean result = false;
        if (path != null) {
            File sourcePath = new File(path);
            String[] fileNames = sourcePath.list(criteria);
            if (fileNames != null)
                for (String fn : fileNames) {
                    // Empty names are never kept, and with no keep criteria every listed entry is
                    // deleted.
                    if ((fn.length() > 0) && (keepExistingCriteria != null) && keepExistingCriteria.accept(sourcePath, fn)) {
                        result = true;  // at least one file matching the keep criteria is present
                    } else {
                        if (logConfig.enabled)
                            Log.v("FileOperations", "clearing " + fn + " from " + path);
                        new File(path, fn).delete();
                    }
                }
        }
        return result;
    }

    /**
     * Returns pathname when the file opens and has more than minLength bytes available; otherwise
     * deletes it and returns null. An empty pathname returns null without touching the disk. With
     * minLength 0, a 0-byte file gives available() 0, which is <= 0, so it is deleted.
     */
    public CharSequence validateFile(CharSequence pathname, int minLength) {
        if (TextUtils.isEmpty(pathname))
            return null;

        // Stays true when opening or reading fails, so any exception leads to deletion below.
        boolean errored = true;

        try {
            boolean tooShort;
            try (FileInputStream is = new FileInputStream(pathname.toString())) {
                // sync on the descriptor asks the system to commit pending writes to the device
                // before the size is read.
                is.getFD().sync();
                tooShort = is.available() <= minLength;
            }
            errored = tooShort;
        } catch (Exception e) {
            // the file is deleted below
            Log.i("FileOperations", "Error opening " + pathname + " for reading: " + e);
        }

        if (errored) {
            deletePath(pathname);
            pathname = null;
        }

        return pathname;
    }

    /**
     * Examines both internal and (if directed) external storage unites for files matching the criteria.
     *
     * @param nameCriteria Logic to test filenames against
     * @return First matching filename found, or, if no files match, null or an empty string
     */
    public String findFile(FilenameFilter nameCriteria) {
        // External storage is searched only when useExternal is set and a path exists; internal
        // storage is searched only if that found nothing. Returns null when cachePath is null.
        String foundFile = null;

        final String extPath = externalPath;
        if (useExternal && extPath != null) {
            foundFile = findIn(extPath, nameCriteria);
        }

        if (TextUtils.isEmpty(foundFile))
            foundFile = findIn(cachePath, nameCriteria);

        if (logConfig.enabled)
            Log.v("FileOperations", "looking for [" + nameCriteria + "], found [" + foundFile + "]");

        return foundFile;
    }

    /**
     * Because SuffixFilter compares path endings, "img_2.png" also matches "/cache/oldimg_2.png".
     */
    public String findByName(CharSequence filenameCriteria) {
        return findFile(new SuffixFilter(filenameCriteria.toString()));
    }

    /**
     * An empty or null directory returns null instead of searching the working directory.
     */
    public String findIn(String inPath, FilenameFilter condition) {
        if (TextUtils.isEmpty(inPath))
            return null;

        return findFirstFile(new File(inPath), condition);
    }

    /**
     * Checks the memory cache under the given name, resolves relative names through findByName,
     * reads and decodes the file, optionally makes a mutable copy, then moves files that came from
     * outside externalPath to external storage. Returns null for an empty name, a name that isn't
     * found, or a read or decode failure.
     */
    public Bitmap loadBitmap(CharSequence fileName, final BitmapFactory.Options opts) {
        Bitmap result = null;

        if (TextUtils.isEmpty(fileName))
            return null;
        fileName = fileName.toString();

        if (logConfig.enabled)
            Log.d("FileOperations", "loadBitmap: " + fileName + "; heap memory before loading: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));

        // see if bitmap is cached in the hard reference cache
        Bitmap cached = (Bitmap) memoryCache.get(fileName.toString());
        // A usable cached bitmap is returned without touching the disk; an unusable entry is
        // removed next so it isn't offered again.
        if (BitmapUtils.isUsable(cached)) {
            return cached;
        }
        // cache entry that is missing or no longer usable
        memoryCache.remove(fileName.toString());

        // relative names are looked up in the cache directories
        if (!fileName.toString().startsWith(File.separator)) {
            // Relative names are searched in external storage first, then internal, as a suffix of
            // the full path.
            fileName = findByName(fileName);

            if (TextUtils.isEmpty(fileName))
                return null;
        }

        // readBytes deletes the file when it can't be read, so a broken file also disappears from
        // disk.
        byte[] image = readBytes(fileName.toString());
        if (image != null) {
            result = BitmapFactory.decodeByteArray(image, 0, image.length);
            // Only inMutable is taken from opts; with clearOriginal true the decoded immutable
            // bitmap is recycled once it has been copied.
            if ((opts != null) && opts.inMutable)
                result = makeMutable(result, true);
        }

        // Migration runs only when external storage is in use and the path does not contain
        // externalPath. For "/data/app/cache/img_2.png", the bitmap is written to
        // externalPath/img_2.png and internal files starting with "img" are deleted.
        if ((result != null) && (externalPath != null) && useExternal) {
            if (!fileName.toString().contains(externalPath)) {
                // copy the image to external storage, then clear the matching internal files

                String newName = (new File(fileName.toString())).getName();
                // writeBitmap returns an empty builder on failure, so the internal files are
                // deleted only after a successful external write.
                if (writeBitmap(externalPath, newName, result).length() > 0) {
                    if (logConfig.enabled)
                        Log.v("FileOperations", "loadBitmap: clearing from internal storage " + fileName);
                    this.deleteFiltered(cachePath, new PrefixFilter(newName.split("_")[0]), null);
                }

                // Mutable results stay out of the memory cache, so callers editing them never
                // change a cached entry.
                if ((opts == null) || !opts.inMutable)
                    memoryCache.put(fileName.toString(), result);
            }
        }

        return result;
    }

    /**
     * Registers as a user of the path, reads the whole file while holding that path's counter,
     * decrements in finally, and drops the counter when it reaches zero. Any exception, including
     * a missing file, returns null and deletes the path.
     */
    public byte[] readBytes(String pathName) {
        byte[] bytes = null;

        try {
            final ConcurrentHashMap lockMap = pathCounters;
            // count the users of this path
            synchronized (lockMap) {
                if (lockMap.containsKey(pathName))
                    ((UsageCounter) lockMap.get(pathName)).count++;
                else
                    lockMap.put(pathName, new UsageCounter());
            }
            byte[] content;
            // Readers and writers of the same path synchronize on this shared counter and
            // therefore take turns on the file.
            synchronized ((UsageCounter) lockMap.get(pathName)) {
                try {
                    try (FileInputStream is = new FileInputStream(pathName);
                         ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                        is.getFD().sync();

                        byte[] buff = new byte[1024];
                        int bytesRead;
                        // Reads 1 KB at a time until read returns -1; non-positive counts are not
                        // written.
                        do {
                            bytesRead = is.read(buff);
                            if (bytesRead > 0)
                                bos.write(buff, 0, bytesRead);
                        } while (bytesRead != -1);
                        content = bos.toByteArray();
                    }
                } finally {
                    synchronized (lockMap) {
                        ((UsageCounter) lockMap.get(pathName)).count--;
                    }
                }
            }
            // Removing the entry at zero keeps the map from holding one counter per path ever
            // touched.
            synchronized (lockMap) {
                if (((UsageCounter) lockMap.get(pathName)).count == 0)
                    lockMap.remove(pathName);
                bytes = content;
            }
        } catch (Exception e) {
            Log.w("FileOperations", "Error opening " + pathName + " for reading: " + e);
        }

        // Also reached for a missing file, where deletePath does nothing and returns true.
        if (bytes == null)
            deletePath(pathName);

        return bytes;
    }

    /**
     * Adds a separator only when one is missing, so ("/c", "a.png") and ("/c/", "a.png") both give
     * "/c/a.png". The result is a mutable builder, which writeBitmap empties to signal failure.
     */
    public StringBuilder joinPath(CharSequence path, CharSequence fileName) {
        StringBuilder saveTo = new StringBuilder(path);
        if (!saveTo.toString().endsWith(File.separator)) {
            saveTo.append(File.separatorChar);
        }
        saveTo.append(fileName);
        return saveTo;
    }

    /**
     * Returns the bitmap itself when it is already mutable, and null when it isn't usable or both
     * copy methods fail. With clearOriginal set, the source is recycled once its pixels have been
     * copied.
     */
    public Bitmap makeMutable(Bitmap theImage, boolean clearOriginal) {
        if (!BitmapUtils.isUsable(theImage))
            return null;

        final Bitmap immutable = theImage;

        // First tries Bitmap.copy; if that fails, falls back to copying through a memory-mapped
        // file.
        if (!immutable.isMutable()) {
            // try quick copy first
            final int w = immutable.getWidth(), h = immutable.getHeight();
            try {
                Bitmap copy = immutable.copy(immutable.getConfig(), true);
                if (copy != null) {
                    if (clearOriginal)
                        immutable.recycle();
                    return copy;
                }
                // A null copy is turned into OutOfMemoryError so both kinds of failure reach the
                // same fallback.
                throw new OutOfMemoryError("mutate: allocation failed in Bitmap.copy()");
            }
            catch (OutOfMemoryError e) {
                // fall back to the manual copy below
            }

            // If copy() didn't work, copy manually through a memory-mapped temporary file.
            // deleteOnExit() covers the case where the file isn't deleted below.
            final Bitmap.Config config = immutable.getConfig();
            File tempDir = new File(cachePath);
            File backingFile = null;
            RandomAccessFile raf = null;
            try {
                // Created in the internal cache directory with a name taken from the current
                // nanosecond clock.
                backingFile = File.createTempFile(Long.toString(System.nanoTime()), null, tempDir);
                backingFile.deleteOnExit();
                raf = new RandomAccessFile(backingFile, "rw");
                FileChannel channel = raf.getChannel();
                // Maps rowBytes × height bytes of the file, so the pixels sit in the file mapping
                // while the original is recycled; a 100×50 ARGB_8888 image with 400 row bytes maps
                // 20000 bytes.
                Buffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, (long) immutable.getRowBytes() * h);
                immutable.copyPixelsToBuffer(buffer);
                if (clearOriginal)
                    immutable.recycle();
                // Bitmap.createBitmap with a width, height and config returns a new mutable
                // bitmap.
                Bitmap copy = Bitmap.createBitmap(w, h, config);
                // copyPixelsToBuffer advanced the position, so it is rewound before the pixels are
                // read back.
                buffer.position(0);
                copy.copyPixelsFromBuffer(buffer);
                channel.close();
                raf.close();
                return copy;
            }
            catch (Exception e) {
                Log.w("FileOperations", "Error in mutate: " + e);
            }
            finally {
                // Runs on success as well as failure, so the temporary file is always closed and
                // deleted once the copy exists.
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                        // ignored
                    }
                }
                if (backingFile != null)
                    backingFile.delete();
            }

            return null;
        }

        return theImage;
    }

    /**
     * Tries external storage when enabled, then internal storage if the external write returned an
     * empty path. Returns the saved path, or an empty value when both writes failed.
     */
    public CharSequence saveBitmap(CharSequence fileName, Bitmap bmp) {
        CharSequence savedPath = "";
        final String extPath = externalPath;
        if (useExternal && extPath != null)
            savedPath = writeBitmap(extPath, fileName, bmp);

        if (TextUtils.isEmpty(savedPath))
            savedPath = writeBitmap(cachePath, fileName, bmp);

        return savedPath;
    }

    /**
     * Synchronized on the instance, so one instance writes one bitmap at a time; the per-path
     * counter coordinates writes across instances. Immutable images are also put in the memory
     * cache under fileName before the write. Paths ending in "jpg" are saved as JPEG at quality
     * 90, all others as PNG, which ignores the quality value. Returns the full path, or an empty
     * builder on failure.
     */
    synchronized public CharSequence writeBitmap(CharSequence basePath, CharSequence fileName, Bitmap image) {

        if (image == null)
            return "";

        if (!image.isMutable()) {
            memoryCache.put(fileName.toString(), image);
        }

        boolean writingFinished = false;

        StringBuilder saveTo = joinPath(basePath, fileName);

        File f = new File(saveTo.toString());
        try {
            // If the directory can't be created, the result is emptied and the length check below
            // logs a zero-length warning for the missing file.
            if (!ensureNoMediaDir(f)) {
                saveTo.setLength(0);
            } else {

                final ConcurrentHashMap lockMap = pathCounters;
                // count the users of this path
                synchronized (lockMap) {
                    if (lockMap.containsKey(saveTo.toString()))
                        ((UsageCounter) lockMap.get(saveTo.toString())).count++;
                    else
                        lockMap.put(saveTo.toString(), new UsageCounter());
                }
                synchronized ((UsageCounter) lockMap.get(saveTo.toString())) {
                    try {
                        try (FileOutputStream fos = new FileOutputStream(saveTo.toString())) {
                            // The extension check is on the full path, so both ".jpg" and a name
                            // that merely ends in "jpg" choose JPEG.
                            if (saveTo.toString().endsWith("jpg"))
                                image.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            else
                                image.compress(Bitmap.CompressFormat.PNG, 0, fos);
                            fos.flush();
                            fos.getFD().sync();
                        }
                    } finally {
                        synchronized (lockMap) {
                            ((UsageCounter) pathCounters.get(saveTo.toString())).count--;
                        }
                    }
                }

                synchronized (lockMap) {
                    if (((UsageCounter) lockMap.get(saveTo.toString())).count == 0)
                        lockMap.remove(saveTo.toString());
                }

                writingFinished = true;
            }

            // A file left empty by compress, or a write that didn't reach the end, both produce an
            // empty result.
            if (f.length() == 0) {
                Log.w("FileOperations", "saveBitmap: Bitmap.compress() created a zero-length file at " + saveTo);
                saveTo.setLength(0);
            } else if (!writingFinished) {
                Log.w("FileOperations", "saveBitmap interrupted while writing " + saveTo);
                saveTo.setLength(0);
            } else
                if (logConfig.enabled)
                    Log.d("FileOperations", "saveBitmap: " + f.length() + "b to " + saveTo);
        } catch (Exception e) {
            // Any exception deletes whatever was written and returns an empty builder.
            Log.w("FileOperations", "Error saving " + saveTo + " in saveBitmap: " + e);
            deletePath(saveTo);
            saveTo.setLength(0);
        }

        return saveTo;
    }

    /**
     * Wraps the stream and marks it with a 1 MiB limit so it can be rewound between attempts. It
     * makes up to five external attempts, then rewinds and makes up to five internal attempts. An
     * attempt ends its loop when writeStream returns null; otherwise the file is validated, and an
     * empty file is deleted and retried after a rewind and a 100 ms pause. For streams longer than
     * the mark limit, reset can throw, which ends in the catch below.
     */
    protected CharSequence saveStream(CharSequence pathName, InputStream stream, BitmapFileCache.ProgressListener updateListener) {
        if (logConfig.enabled)
            Log.d("FileOperations", "saveStream 1: " + pathName);

        CharSequence writtenPath;

        BufferedInputStream bis = new BufferedInputStream(stream, 8092);
        bis.mark(1 * 1048576);
        if (logConfig.enabled)
            Log.v("FileOperations", "saveStream 1: after init");

        writtenPath = null;
        // When useExternal is false, writtenPath is still null, so only the internal loop runs.
        try {
            // try to save to external storage first
            if (useExternal)
                for (int i = 0; i < 5; i++) {
                    writtenPath = writeStream(externalPath, pathName, bis, updateListener);
                    if (logConfig.enabled)
                        Log.v("FileOperations", "saveStream 1: after SD saveStream 2");
                    if (TextUtils.isEmpty(writtenPath))
                        break;
                    writtenPath = validateFile(writtenPath, 0);
                    if (logConfig.enabled)
                        Log.v("FileOperations", "saveStream 1: after SD confirmFileOK");
                    if (!TextUtils.isEmpty(writtenPath))
                        break;
                    Log.w("FileOperations", "Unsuccessful write of " + pathName + ", retrying");
                    // Rewinds to the start so the retry writes the whole stream again.
                    bis.reset();
                    Thread.sleep(100);
                }

            if (TextUtils.isEmpty(writtenPath)) {  // no SD or file error, store in internal
                // Rewinds past whatever the external attempts consumed before writing internally.
                bis.reset();
                if (logConfig.enabled)
                    Log.v("FileOperations", "saveStream 1: after internal reset");
                for (int i = 0; i < 5; i++) {
                    writtenPath = writeStream(cachePath, pathName, bis, updateListener);
                    if (logConfig.enabled)
                        Log.v("FileOperations", "saveStream 1: after internal saveStream 2");
                    if (TextUtils.isEmpty(writtenPath))
                        break;
                    writtenPath = validateFile(writtenPath, 0);
                    if (logConfig.enabled)
                        Log.v("FileOperations", "saveStream 1: after internal confirmFileOK");
                    if (!TextUtils.isEmpty(writtenPath))
                        break;
                    Log.w("FileOperations", "Unsuccessful write of " + pathName + ", retrying");
                    bis.reset();
                    Thread.sleep(100);
                }
            }

            bis.close();
            if (logConfig.enabled)
                Log.v("FileOperations", "saveStream: after close");
        } catch (Exception ex) {
            // Any exception, including an interrupted sleep, deletes a path that had already
            // passed validation and returns an empty builder; an IO failure inside writeStream
            // instead ends with null.
            ex.printStackTrace();
            if (!TextUtils.isEmpty(writtenPath))
                deletePath(writtenPath);
            writtenPath = new StringBuilder();
        }

        return writtenPath;
    }

    /**
     * Writes the stream to basePath/pathName in 10 KB chunks under the path's usage counter, then
     * flushes and syncs to the device. Returns the path string, or null when the directory can't
     * be created or an IOException occurs, in which case the partial file is deleted.
     */
    protected CharSequence writeStream(CharSequence basePath, CharSequence pathName, InputStream stream, ProgressListener updateListener) {
        File f = new File(basePath + File.separator + pathName);
        if (logConfig.enabled)
            Log.d("FileOperations", "saveStream 2: " + f);

        CharSequence writtenPath = f.toString();

        try {
            if (!ensureNoMediaDir(f))
                writtenPath = null;
            else {
                final ConcurrentHashMap
                        lockMap = pathCounters;
                // count the users of this path
                synchronized (lockMap) {
                    if (lockMap.containsKey(writtenPath))
                        ((UsageCounter) lockMap.get(writtenPath)).count++;
                    else
                        lockMap.put(writtenPath.toString(), new UsageCounter());
                }
                // Shares the per-path monitor with readBytes and writeBitmap, so readers and
                // writers of this path take turns.
                synchronized ((UsageCounter) lockMap.get(writtenPath)) {
                    try {
                        try (FileOutputStream fos = new FileOutputStream(f)) {
                            // Progress
                            byte[] buf = new byte[10240];
                            int numRead;
                            int numDownloadedKb = 0;

                            do {
                                numRead = stream.read(buf);
                                if (numRead > 0) {
                                    fos.write(buf, 0, numRead);

                                    // Cancellation is checked only after a chunk is written and
                                    // only when a listener is given; the thrown IOException is
                                    // caught below.
                                    if (updateListener != null) {
                                        if (updateListener.isCancelled())
                                            throw new IOException("Interrupted by listener");

                                        // The running total is counted in bytes and divided by
                                        // 1024 when reported: after three full chunks it is 30720
                                        // bytes, reported as 30.0.
                                        numDownloadedKb += numRead;
                                        updateListener.onProgress((float) numDownloadedKb / 1024);
                                    }
                                }
                            } while (numRead != -1);
                            fos.flush();
                            fos.getFD().sync();
                        }
                    } finally {
                        synchronized (lockMap) {
                            ((UsageCounter) pathCounters.get(writtenPath)).count--;
                        }
                    }
                }
                synchronized (lockMap) {
                    if (((UsageCounter) lockMap.get(writtenPath)).count == 0)
                        lockMap.remove(writtenPath);
                }
            }
        } catch (IOException e) {
            // The partial file is deleted and null returned, which ends the retry loop for that
            // storage in saveStream.
            Log.w("FileOperations", "Error with " + f + " in saveStream: " + e);
            deleteRecursive(f);
            writtenPath = null;
        }

        return writtenPath;
    }

    /**
     * The cast to T is erased, so the original checked exception is thrown unchanged; the
     * RuntimeException return type lets callers write "throw sneakyThrow(e)" so the compiler sees
     * the method exit.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
