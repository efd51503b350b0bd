/*
 * Static helpers that turn Location and Address data into display text and decide which location
 * sources to use and which fixes to keep. The formatting methods build address lines, coordinate
 * strings and compass directions from string resources. describePlace joins a place's name or
 * coordinates with a label for its provider. isProviderAllowed first requires isProviderAvailable,
 * and both map provider names through providersMatch. isBetterLocation and isSameLocation compare
 * fixes by age, accuracy, provider and distance.
 */
package dev.raltelio.geo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

import constants.LocationConstants;
import dev.raltelio.BaseApplication;
import com.alrovik.moon.android.R;
import app.bitmap.MiscUtils;

/**
 * Location helpers.
 */
public abstract class LocationUtils {

    private static final BaseApplication.LoggingConfig debug = BaseApplication.debugState;

    /**
     * Builds up to three parts joined by ", ": a locality, the admin area and the country. The
     * locality is the first non-empty of locality, sub-admin area, sub-locality, feature name and
     * admin area. With brief set, later parts are added only while the list is still empty.
     * Example: "Springfield", "Illinois", "US" gives "Springfield, Illinois, USA", or just
     * "Springfield" when brief. Returns null when no part is found.
     */
    public static String formatAddress(@Nullable Address address, boolean brief) {
        if (address == null)
            return null;
        final List<CharSequence> items = new ArrayList<>();
        String locality = address.getLocality();
        if (TextUtils.isEmpty(locality))
            locality = address.getSubAdminArea();
        if (TextUtils.isEmpty(locality))
            locality = address.getSubLocality();
        if (TextUtils.isEmpty(locality))
            locality = address.getFeatureName();
        if (TextUtils.isEmpty(locality))
            locality = address.getAdminArea();
        if (!TextUtils.isEmpty(locality))
            items.add(locality);
        if (!brief || items.isEmpty()) {
            String state = address.getAdminArea();
            // The admin area is skipped when parseIntOr with fallback -1 yields zero or more. It
            // is also skipped when it already stands as the locality.
            if (!TextUtils.isEmpty(state) && MiscUtils.parseIntOr(state, -1) < 0 &&
                    (items.size() == 0 || !state.equals(items.get(0))))
                items.add(address.getAdminArea());
        }
        if (!brief || items.isEmpty()) {
            String code = address.getCountryCode();
            // "US" always shows as "USA". Otherwise the country name is preferred, then the bare
            // code.
            if ("US".equals(code))
                items.add("USA");
            else {
                String country = address.getCountryName();
                if (!TextUtils.isEmpty(country))
                    items.add(country);
                else if (!TextUtils.isEmpty(code))
                    items.add(code);
            }
        }
        if (items.isEmpty())
            return null;
        return TextUtils.join(", ", items.toArray());
    }

    /**
     * Two decimals when loggingEnabled is set, one otherwise.
     */
    public static final String SIGNED_DEGREE_FORMAT = BaseApplication.loggingEnabled ? " %+1.2f%s" : " %+1.1f%s";
    public static final String DEGREE_FORMAT = BaseApplication.loggingEnabled ? " %3.2f\u00B0 %s" : " %3.1f\u00B0 %s";
    public static final String PLAIN_FORMAT = BaseApplication.loggingEnabled ? " %1.2f%s" : " %1.1f%s";

    public static String formatCoordinates(@Nullable Resources resources,
                                           double latitude,
                                           double longitude,
                                           int decimalPlaces) {
        final StringBuilder result = new StringBuilder();
        if (decimalPlaces == 0)
            result.append(Math.round(Math.abs(latitude)));
        else
            result.append(MiscUtils.formatDecimal(Math.abs(latitude), decimalPlaces));
        result.append('\u00B0'); // degrees
        result.append('\u00A0'); // nbsp
        if (resources != null) {
            if (latitude < 0) {
                final String direction;
                direction = resources.getString(R.string.compass_s);
                result.append(direction);
            } else if (latitude > 0.0) {
                final String direction;
                direction = resources.getString(R.string.compass_n);
                result.append(direction);
            }
        } else {
            if (latitude < 0)
                result.insert(0, '-');
        }
        result.append(", ");
        // Marks where the longitude digits begin, so the minus sign lands after ", ".
        final int longitudeStart = result.length();
        if (decimalPlaces == 0)
            result.append(Math.round(Math.abs(longitude)));
        else
            result.append(MiscUtils.formatDecimal(Math.abs(longitude), decimalPlaces));
        result.append('\u00B0'); // degrees
        result.append('\u00A0'); // nbsp
        if (resources != null) {
            if (longitude < 0) {
                final String direction;
                direction = resources.getString(R.string.compass_w);
                result.append(direction);
            } else if (longitude > 0.0) {
                final String direction;
                direction = resources.getString(R.string.compass_e);
                result.append(direction);
            }
        } else {
            if (longitude < 0)
                result.insert(longitudeStart, '-');
        }
        return result.toString();
    }

    public static String formatLocation(@Nullable Resources resources, @Nullable Location location) {
        return location != null
                ? formatCoordinates(
                    resources, location.getLatitude(), location.getLongitude(),
                        LocationConstants.DECIMAL_PLACES )
                : "";
    }

    @NotNull
    public static CharSequence getCompassDirection(@NotNull Context context, double azimuthRadians) {
        final String direction;
        final double degrees = Math.toDegrees(azimuthRadians);
        final int digit = (int)Math.round(degrees / 22.5);
        switch (digit) {
            case 15:
                direction = context.getString(R.string.compass_nnw);
                break;
            case 14:
                direction = context.getString(R.string.compass_nw);
                break;
            case 13:
                direction = context.getString(R.string.compass_wnw);
                break;
            case 12:
                direction = context.getString(R.string.compass_w);
                break;
            case 11:
                direction = context.getString(R.string.compass_wsw);
                break;
            case 10:
                direction = context.getString(R.string.compass_sw);
                break;
            case 9:
                direction = context.getString(R.string.compass_ssw);
                break;
            case 8:
                direction = context.getString(R.string.compass_s);
                break;
            case 7:
                direction = context.getString(R.string.compass_sse);
                break;
            case 6:
                direction = context.getString(R.string.compass_se);
                break;
            case 5:
                direction = context.getString(R.string.compass_ese);
                break;
            case 4:
                direction = context.getString(R.string.compass_e);
                break;
            case 3:
                direction = context.getString(R.string.compass_ene);
                break;
            case 2:
                direction = context.getString(R.string.compass_ne);
                break;
            case 1:
                direction = context.getString(R.string.compass_nne);
                break;
            case 0:
            default:
                direction = context.getString(R.string.compass_n);
                break;
        }
        return String.format(DEGREE_FORMAT, degrees, direction);
    }

    public interface OnNameResolvedListener {
        void onNameResolved(String name);
    }

    public interface OnPlaceListener {
        void onPlaceUpdated(@NotNull NamedPlace place);
    }

    @NotNull
    public static String describePlace(@NotNull final Context context, @NotNull NamedPlace place,
                                       @Nullable final OnNameResolvedListener change) {
        if (change != null)
            place.addNameListener(change);
        final Resources resources = context.getResources();

        if (!place.hasLocation()) {
            return resources.getString(R.string.no_location);
        }

        final String friendlyName = place.resolveName(context, !resources.getBoolean(R.bool.defer_place_name));
        return describeSource(context, place, friendlyName != null
                ? friendlyName
                : formatLocation(resources, place.getLocation()));
    }

    public interface GeocodeListener {

        void onAddressResolved(Context context, Address address);

        void onError(String message);
    }

    @NotNull
    private static String describeSource(@NotNull Context context, @NotNull NamedPlace place, CharSequence sourceDescription) {
        final Resources resources = context.getResources();
        final String provider = place.getProvider();
        final StringBuilder stringBuilder = new StringBuilder();
        if (isLocationEnabled(context)) {
            if ("gps".equals(provider))
                stringBuilder.append(resources.getString(R.string.source_gps));
            else if ("network".equals(provider))
                stringBuilder.append(resources.getString(R.string.source_network));
            else if ("auto".equals(provider) || "fused".equals(provider))
                stringBuilder.append(resources.getString(R.string.source_auto));
            else if ("prefs".equals(provider))
                stringBuilder.append(resources.getString(R.string.source_prefs));
            else
                stringBuilder.append(resources.getString(R.string.source_other));
        } else
            stringBuilder.append(resources.getString(R.string.source_unavailable));

        return stringBuilder.append(" ").append(sourceDescription).toString();
    }

    /**
     * Returns true if the new location is better than the old one, judged by recency,
     * accuracy and provider.
     */
    public static boolean isBetterLocation(@Nullable final Location oldLocation,
                                           @Nullable final Location newCandidate,
                                           final boolean guessLocation) {
        if (newCandidate == null)
            return false;
        if (oldLocation == null)
            return true;
        final long ageWindow = guessLocation ? 120000L : 900000L; // 2 or 15 minutes
        final long timeDelta = newCandidate.getTime() - oldLocation.getTime();
        final boolean isMuchNewer = timeDelta > ageWindow;
        final boolean isMuchOlder = timeDelta < -ageWindow;
        final boolean newerFix = timeDelta > 0L;
        if (isMuchNewer) {
            // A much newer fix wins regardless of accuracy.
            return true;
        } else if (isMuchOlder) {
            return false;
        }
        // The float difference is truncated toward zero, so gaps under 1 m count as equal.
        // Example: old 100 m, candidate 150 m, 60 s newer, both "gps": the delta of 50 is worse
        // but not over 200, and the provider matches, so the result is true. Equal time and
        // accuracy give false.
        final int accuracyDelta = (int)(newCandidate.getAccuracy() - oldLocation.getAccuracy());
        final boolean lessAccurate = accuracyDelta > 0;
        final boolean betterFix = accuracyDelta < 0;
        final boolean muchLessAccurate = accuracyDelta > 200;
        final boolean sameProvider = providersMatch(newCandidate.getProvider(), oldLocation.getProvider());
        if (betterFix)
            return true;
        if (newerFix && !lessAccurate)
            return true;
        return newerFix && !muchLessAccurate && sameProvider;
    }

    /**
     * "auto" matches "auto", "fused", "network" and "gps" from either side. Any other pair must be
     * equal, and null matches only null. Example: ("gps","auto") is true and ("passive","auto") is
     * false.
     */
    public static boolean providersMatch(final String first, final String second) {
        return first == null
                ? second == null
                : ("auto".equals(first)
                    ? ("auto".equals(second) || "fused".equals(second) || "network".equals(second) || "gps".equals(second))
                        : "auto".equals(second)
                    ? ("fused".equals(first) || "network".equals(first) || "gps".equals(first))
                        : first.equals(second) );
    }

    /**
     * Return true if provider is available and allowed by the corresponding preference.
     * Providers without a preference are always allowed.
     */
    public static boolean isProviderAllowed(@NotNull final String provider,
                                            @NotNull final SharedPreferences prefs,
                                            @NotNull final Resources res) {
        // Missing hardware or services override every preference.
        if (!isProviderAvailable(BaseApplication.instance, provider))
            return false;
        if ("auto".equals(provider) || "fused".equals(provider)) {
            if (prefs.contains("location_auto")) {
                return prefs.getBoolean("location_auto", res.getBoolean(R.bool.location_auto_default));
            } else {
                // Preference not set yet: follow the network and GPS settings.
                return isProviderAllowed("network", prefs, res) ||
                        isProviderAllowed("gps", prefs, res);
            }
        } else if (providersMatch(provider, "gps")) {
            // GPS and network are allowed while their preference is unset.
            return prefs.getBoolean("location_fine", true);
        } else if (providersMatch(provider, "network")) {
            return prefs.getBoolean("location_coarse", true);
        } else if (providersMatch(provider, "passive")) {
            return isProviderAvailable(BaseApplication.instance, "passive");
        } else if (providersMatch(provider, "manual")) {
            // "manual" passes the availability check through its default case. With GPS or network
            // present, it follows location_manual.
            if (isProviderAvailable(BaseApplication.instance, "gps") || isProviderAvailable(BaseApplication.instance, "network"))
                return prefs.getBoolean("location_manual", res.getBoolean(R.bool.location_manual_default));
            else
                // Manual entry is the only option without another provider.
                return true;
        } else {
            return true;
        }
    }

    public static boolean isProviderAvailable(@NonNull final Context context, @NotNull String provider) {
        boolean result;
        // "auto" matches "gps" in providersMatch, so it takes the GPS feature check. The network
        // check fails on an SDK emulator, and fused needs Play Services to report SUCCESS.
        if (providersMatch(provider, "passive"))
            result = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
        else if (providersMatch(provider, "gps"))
            result = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        else if(providersMatch(provider, "network"))
            result = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK) && !BaseApplication.isSdkEmulator;
        else if (providersMatch(provider, "fused"))
            result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        else
            result = true;
        return result;
    }

    @NotNull
    public static Location createLocation(double latitude, double longitude, double altitude, @NotNull String provider) {
        // No time or accuracy is set, so getTime stays 0.
        Location location= new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        return location;
    }

    @NotNull
    public static Location createLocationNoAltitude(double latitude, double longitude, @NotNull String provider) {
        // setAltitude still runs with 0.0, so the result reports an altitude.
        return createLocation(latitude, longitude, 0.0, provider);
    }

    public static boolean isLocationEnabled(@NonNull final Context context) {
        // Checks device features and Play Services, not the user's location setting. The fallback
        // is "fused" on Arc devices and "network" elsewhere.
        return isProviderAvailable(context, "gps")
                || isProviderAvailable(context, BaseApplication.isArcDevice ? "fused" : "network");
    }

    public static boolean isSameLocation(@Nullable Location a, @Nullable Location b) {
        // Two nulls count as the same, and one null as different. Any NaN coordinate makes them
        // differ. Otherwise they match when they are less than SMALLEST_DISPLACEMENT_FRAGMENT
        // meters apart.
        boolean result = true;
        if (a != null && b != null)
            result = !Double.isNaN(a.getLatitude()) &&
                    !Double.isNaN(a.getLongitude()) &&
                    !Double.isNaN(b.getLatitude()) &&
                    !Double.isNaN(b.getLongitude()) &&
                    a.distanceTo(b) < LocationConstants.SMALLEST_DISPLACEMENT_FRAGMENT;
        else if (a != null || b != null)
            result = false;
        return result;
    }
}
