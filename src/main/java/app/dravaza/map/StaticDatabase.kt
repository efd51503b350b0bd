/*
 * Room database opened from a prebuilt asset file, holding placemarks that are queried per map
 * tile. getDatabase lazily builds one process-wide instance on the IO dispatcher, checking for it
 * before and after taking a lock. getPlacemarks picks box or region DAO queries by zoom and tile
 * column and widens the tile bounds by a margin.
 */
package app.dravaza.map

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import data.PlacemarkDao
import globe.graphics.TileGeometry
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class StaticDatabase : RoomDatabase() {

    abstract val placemarkDao: PlacemarkDao

    companion object {
        /**
         * Volatile so an instance written under the lock is visible to callers doing the unlocked
         * first check.
         */
        @Volatile
        private var instance: StaticDatabase? = null
        private val dbLock: Lock = ReentrantLock()

        suspend fun getDatabase(appContext: Context): StaticDatabase {
            if (instance == null) {
                withContext(Dispatchers.IO) {
                    dbLock.withLock {
                        // Re-checked under the lock so two callers racing past the first check
                        // cannot both build a database.
                        if (instance == null) {
                            instance = Room.databaseBuilder(appContext, StaticDatabase::class.java,
                                "dravaza_static.db")
                                .fallbackToDestructiveMigration()
                                .createFromAsset("databases/dravaza_static.db")
                                .build()
                        }
                    }
                }
            }
            return instance!!
        }
    }

    fun getPlacemarks(tile: TileGeometry, minPop: Float): Array<Placemark> {
        if (tile.zoom == 0) {
            // The population threshold is minPop + max(zoom, 1): minPop + 1 at zoom 0 and minPop +
            // zoom elsewhere. Zoom 0 also uses the exact bounds.
            return placemarkDao.findInBox(minPop + 1, tile.bottom, tile.top,
            tile.left, tile.right)
        }

        val overflowLat = tile.latStep / 2
        // Example: lonStep 10 at centerLat 2 gives max(5, 3) = 5; at centerLat 60 it gives max(5,
        // 90) = 90, so tiles far from the equator are widened much more.
        val overflowLon = max(tile.lonStep / 2, tile.centerLat.absoluteValue * 1.5f)
        // first and last tiles extend across the 180° meridian
        return when (tile.tileX) {
            // The first column's western margin is expressed as a bound just below +180°, and the
            // last column's eastern margin as one just above −180°, using findInRegion for these
            // spans. With a single column, tileX 0 matches this branch first.
            0 -> placemarkDao.findInRegion(
                tile.zoom + minPop, tile.bottom - overflowLat, tile.top + overflowLat,
                180 - overflowLon,
                tile.right + overflowLon)
            tile.tileCount - 1 -> placemarkDao.findInRegion(
                tile.zoom + minPop, tile.bottom - overflowLat, tile.top + overflowLat,
                tile.left - overflowLon,
                -180 + overflowLon)
            else -> placemarkDao.findInBox(minPop + tile.zoom, tile.bottom - overflowLat,
                tile.top + overflowLat, tile.left - overflowLon, tile.right + overflowLon)
        }
    }

}
