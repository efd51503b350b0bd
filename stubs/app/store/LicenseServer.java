// Stand-in for the store's licence server (Google Play licensing): there is no store here, so every check is refused.
package app.store;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Answers each licence check with a refusal, on the main thread, as a server reply would come
 * later than the call.
 */
public class LicenseServer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String channelName;

    public LicenseServer(Context context, String channelName) {
        this.channelName = channelName;
    }

    public void check(String packageName, StoreChannel.ResultListener listener) {
        handler.post(() -> listener.onResult(false,
                "No " + channelName + " licence server here: " + packageName + " is not licensed"));
    }

    /**
     * Drops any answer not yet delivered.
     */
    public void close() {
        handler.removeCallbacksAndMessages(null);
    }
}
