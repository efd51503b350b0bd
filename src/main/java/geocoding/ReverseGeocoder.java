package geocoding;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;

/**
 * Looks up the address at a place through the platform Geocoder. Blocks, so it is called off the
 * main thread.
 */
public final class ReverseGeocoder {
    private ReverseGeocoder() {
    }

    /**
     * The first address found, or null when there is none, no Geocoder, or the lookup fails.
     */
    public static Address getAddress(Context context, double latitude, double longitude) {
        if (context == null || !Geocoder.isPresent()) return null;
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(latitude, longitude, 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (Exception e) {
            return null;
        }
    }
}
