/*
 * Downloads images and text over HTTP, and keeps images in a memory cache and on disk through the
 * inherited BitmapFileCache. fetchBitmap checks the memory cache first. On a miss it calls
 * downloadBytes, decodes the bytes, caches the bitmap in memory and saves the raw bytes on the
 * shared BackgroundExecutor thread. fetchRaw skips decoding and writes the downloaded bytes
 * straight to storage. The companion functions fetch plain text or JSON from a full URL, with no
 * caching.
 */
package app.bitmap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.util.Log
import dev.raltelio.BaseApplication
import globe.graphics.BitmapUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

/**
 * A null hostAndPath reaches the base class as an empty string, so cacheName is never null here.
 */
open class BitmapFetcher(context: Context, hostAndPath: String?) :
    BitmapFileCache(context, hostAndPath ?: "") {

    companion object {
        private val debug = BaseApplication.debugState

        /** The placeholder hosts (*.example) are reached at the "app.server" setting when it is set. */
        private fun serverFor(base: String) = System.getProperty("app.server")
            ?.let { base.replace(Regex("^https?://[^/]+\\.example/app_server/"), it) } ?: base

        /**
         * The top-level JSON value must be an object: the cast throws ClassCastException for an
         * array or a bare value.
         */
        @JvmStatic
        @Throws(IOException::class, JSONException::class)
        fun fetchJson(url: CharSequence): JSONObject {
            val sb = downloadText(url)
            return JSONTokener(sb.toString()).nextValue() as JSONObject
        }

        @Throws(IOException::class)
        fun downloadText(url: CharSequence): CharSequence {
            // The connection is disconnected in the finally block even when reading throws, and
            // the exception still reaches the caller.
            val sb = StringBuilder()
            val conn = URL(url.toString()).openConnection() as HttpURLConnection
            try {
                val inputStream = conn.inputStream
                val buffer = ByteArray(1024)
                val baos = ByteArrayOutputStream()
                // Only -1 ends the loop, so a read that returns 0 bytes simply tries again.
                while (true) {
                    val bytesRead = inputStream.read(buffer)
                    if (bytesRead > 0) {
                        // keep only the bytes read in this pass
                        baos.write(buffer, 0, bytesRead)
                    }
                    if (bytesRead == -1) break
                }
                // The text is decoded as UTF-8 once, after all bytes are collected, so a
                // multi-byte character split across two 1024-byte reads stays intact.
                sb.append(String(baos.toByteArray(), Charset.forName("utf-8")))
                inputStream.close()
            } finally {
                conn.disconnect()
            }
            return sb
        }
    }

    /**
     * Any failure yields null instead of an exception, including a cancel through the listener,
     * which is logged at info level rather than as a warning.
     */
    private fun downloadBytes(url: String, listener: ProgressListener?): ByteArray? {
        var bytes: ByteArray? = null
        var connectionForCleanup: HttpURLConnection? = null
        try {
            // The request URL is cacheName followed by the relative name, after serverFor swaps a
            // matching placeholder host prefix for the app.server system property.
            val fetcher = URL(serverFor(cacheName) + url).openConnection() as HttpURLConnection
            connectionForCleanup = fetcher
            val inputStream = fetcher.inputStream
            if (debug.enabled) Log.v("FileOperations2", "fetchBitmapBytes: after getInputStream")
            val baos = ByteArrayOutputStream()
            baos.use {
                val buffer = ByteArray(1024)
                var sumOfBytes = 0
                while (true) {
                    val bytesRead = inputStream.read(buffer)
                    if (bytesRead > 0) {
                        it.write(buffer, 0, bytesRead)
                        // Progress is reported in KiB after each read. For example, three full
                        // 1024-byte reads give 1.0, 2.0 and then 3.0. Cancellation is checked only
                        // when data has just arrived.
                        if (listener != null) {
                            if (listener.isCancelled()) throw InterruptedException("Interrupted by listener")
                            sumOfBytes += bytesRead
                            listener.onProgress(sumOfBytes / 1024F)
                        }
                    }
                    if (bytesRead == -1) break
                }
                it.flush()
            }
            inputStream.close()
            bytes = baos.toByteArray()
        } catch (e: Exception) {
            if (debug.enabled) {
                if (e is InterruptedException)
                    Log.i("FileOperations2", "fetchBitmapBytes: ${e.message}")
                else
                    Log.w("FileOperations2", "fetchBitmapBytes: error reading from http stream $cacheName$url", e)
            }
        } finally {
            connectionForCleanup?.disconnect()
            if (debug.enabled) Log.v("FileOperations2", "fetchBitmapBytes: after fetcher.disconnect")
        }
        return bytes
    }

    fun fetchBitmap(
        nameCS: CharSequence,
        opts: BitmapFactory.Options = DecodeOptions(),
        listener: ProgressListener? = null,
        directory: CharSequence? = null
    ): Bitmap? {
        if (TextUtils.isEmpty(nameCS)) return null
        val name = nameCS.toString()
        if (debug.enabled) Log.d(
            "FileOperations2", "fetchBitmap 2: $name; heap memory before loading: ${
                Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()
            }"
        )
        // A cached entry that BitmapUtils.isUsable rejects falls through to a new download, and
        // its stale entry is removed first.
        var answer = memoryCache[name] as Bitmap?
        if (BitmapUtils.isUsable(answer)) {
            return answer
        }
        memoryCache.invalidate(name)
        val bytes = downloadBytes(name, listener)
        if (bytes != null) {
            answer = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            if (answer != null) {
                // Mutable bitmaps stay out of the memory cache, so a caller that draws on one
                // never changes the copy other callers get.
                if (!opts.inMutable) memoryCache.putBitmap(name, answer)
                // The disk write runs on the single background thread, so the decoded bitmap is
                // returned without waiting for I/O. Without a directory, saveStream stores it
                // under the cache. With one, writeStream places it there.
                CoroutineScope(BackgroundExecutor.dispatcher).launch {
                    if (directory == null) saveStream(nameCS, ByteArrayInputStream(bytes), null)
                    else writeStream(directory, nameCS, ByteArrayInputStream(bytes), null)
                }
            }
        }
        return answer
    }

    /**
     * Works like fetchBitmap without decoding or memory caching. It returns whatever the save call
     * returns, or null when the download failed.
     */
    open fun fetchRaw(name: CharSequence, listener: ProgressListener?, directory: CharSequence?): CharSequence? {
        if (debug.enabled) Log.d("FileOperations2", "fetchBitmap 1: $name")
        val bytes = downloadBytes(name.toString(), listener)
        if (bytes != null) {
            return if (directory == null) saveStream(name, ByteArrayInputStream(bytes), null)
            else writeStream(directory, name, ByteArrayInputStream(bytes), null)
        }
        return null
    }
}
