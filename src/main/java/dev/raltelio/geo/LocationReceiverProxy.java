/*
 * Receives location intents, records each new fix as the shared last location, and forwards a copy
 * of the intent to a component named by the intent's data URI. Intents without a parsable location
 * and fixes matching the last one are not forwarded.
 */
package dev.raltelio.geo;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

public final class LocationReceiverProxy extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = LocationUpdates.factory.parseLocation(intent);
            if (location == null) {
                return;
            }
        
            // Ignore this update if it's a duplicate.
            if (!LocationUtils
                    .isSameLocation(LocationUpdates.factory
                            .getLastLocation(), location)) {
                LocationUpdates.factory.setLastLocation(location);
        
                // The URI host and path are joined into a flattened component name. For example,
                // host "a.b" and path "/.C" give package a.b and class a.b.C.
                Uri data = intent.getData();
                if (data != null) {
                    intent = new Intent(intent);
                    intent.setComponent(ComponentName.unflattenFromString(data
                            .getHost() + data.getPath()));
                    context.sendBroadcast(intent);
                }
            }
        }
}
