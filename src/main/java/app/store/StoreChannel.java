package app.store;

import android.content.Context;

/**
 * The store the app was installed from.
 */
public class StoreChannel {
    private final String channelName;

    private StoreChannel(String channelName) {
        this.channelName = channelName;
    }

    public static StoreChannel getInstance(Context context) {
        String installer = null;
        try {
            installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (IllegalArgumentException e) {
            // not installed through a package manager
        }
        String name;
        if ("com.android.vending".equals(installer)) name = "google";
        else if ("com.amazon.venezia".equals(installer)) name = "amazon";
        else name = installer == null ? "none" : installer;
        return new StoreChannel(name);
    }

    /**
     * "google", "amazon", the installer's package name, or "none".
     */
    public String getChannelName() {
        return channelName;
    }
}
