// Stand-in for androidx.wear.tiles.TileService (androidx.wear.tiles is not served here).
package androidx.wear.tiles;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * A Wear OS tile provider. There is no watch here, so update requests go nowhere.
 */
public abstract class TileService extends Service {

    public static TileUpdater getUpdater(Context context) {
        return tileService -> { };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
