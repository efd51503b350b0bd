package app.store;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The store the app was installed from.
 */
public class StoreChannel {
    public static final Factory factory = new Factory();

    private final String channelName;
    private LicenseServer licenseServer;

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

    /**
     * The store page of a package in this channel's store app, or null when there is no store.
     */
    public Intent buildStoreIntent(String packageName) {
        String uri;
        if ("google".equals(channelName)) uri = "market://details?id=" + packageName;
        else if ("amazon".equals(channelName)) uri = "amzn://apps/android?p=" + packageName;
        else return null;
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * Asks the store's licence server whether this install is licensed; the answer comes to the
     * listener once, unless release is called first.
     */
    public void checkLicense(Context context, ResultListener listener) {
        release();
        licenseServer = new LicenseServer(context, channelName);
        licenseServer.check(context.getPackageName(), listener);
    }

    /**
     * Closes the connection to the licence server; a pending answer is dropped.
     */
    public void release() {
        if (licenseServer != null) {
            licenseServer.close();
            licenseServer = null;
        }
    }

    public static final class Factory {
        private Factory() {
        }

        public StoreChannel createChannel(Context context) {
            return getInstance(context);
        }
    }

    public interface ResultListener {
        /**
         * @param allowed whether the install is licensed
         * @param message the server's reason
         */
        void onResult(boolean allowed, String message);
    }
}
