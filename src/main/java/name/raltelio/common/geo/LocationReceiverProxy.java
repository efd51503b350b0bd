package name.raltelio.common.geo;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

/**
 * This class acts as a proxy for location broadcasts.
 * It caches the received location and forwards the broadcast to the component
 * of this app named by the intent data: host = package name, path = /class name.
 */
public final class LocationReceiverProxy extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // extract the location carried by the broadcast
        final Location location = LocationSource.cache.fromIntent(intent);
        // Missing locations and ones matching the cached fix are neither cached nor forwarded.
        if (location != null && !GeoUtils.sameLocation(LocationSource.cache.get(), location)) {
            LocationSource.cache.set(location);
            // Now forward the broadcast on to the target receiver
            final Uri uri = intent.getData();
            // E.g. host "org.demo" and path "/org.demo.Receiver" give the component
            // "org.demo/org.demo.Receiver".
            final ComponentName target = uri == null ? null
                    : ComponentName.unflattenFromString(uri.getHost() + uri.getPath());
            // Only components of this app's own package receive the forwarded copy.
            if (target != null && context.getPackageName().equals(target.getPackageName()))
                context.sendBroadcast(
                        new Intent(intent)
                        .setComponent(target)
                );
        }
    }
}
