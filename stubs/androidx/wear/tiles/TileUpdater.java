// Stand-in for androidx.wear.tiles.TileUpdater (androidx.wear.tiles is not served here).
package androidx.wear.tiles;

/**
 * Asks the system to refresh a tile.
 */
public interface TileUpdater {
    void requestUpdate(Class<? extends TileService> tileService);
}
