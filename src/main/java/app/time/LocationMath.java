/*
 * Converts a point on a disc of radius earthRadiusM, drawn as a view of the globe centred on home,
 * back into latitude and longitude. The disc centre sits at (earthRadiusM, earthRadiusM); points
 * outside it keep the NaN coordinates set up front.
 */
package app.time;

import android.location.Location;

import dev.raltelio.BaseApplication;

public abstract class LocationMath {
    private static final BaseApplication.LoggingConfig debugLevel = BaseApplication.debugState;

    public interface LocationCallback {
        void onResult(ResultStatus resultStatus);
    }

    public enum ResultStatus {
        SUCCESS,
        FAILURE,
        CANCELLED
    }

    // Returns a location with NaN coordinates when the point lies outside the disc
    public static Location unprojectLocation(float x, float y, float rotationDeg, float earthRadiusM, Location home) {
        Location location = new Location("computed");
        location.setLatitude(Double.NaN);
        location.setLongitude(Double.NaN);
        // The offsets from the disc centre are rotated by rotationDeg and scaled to a unit disc,
        // so normX and normY fall in [-1, 1] for points on the globe.
        float dx = x - earthRadiusM;
        float dy = y - earthRadiusM;
        double angle = (float) Math.toRadians(rotationDeg);
        float rotatedX = (float) Math.cos(angle) * dx - (float) Math.sin(angle) * dy + earthRadiusM;
        float normY = (dx * (float) Math.sin(angle) + dy * (float) Math.cos(angle) + earthRadiusM - earthRadiusM) / earthRadiusM;
        float normX = (rotatedX - earthRadiusM) / earthRadiusM;
        float distSq = normX * normX + normY * normY;
        if ((float) Math.sqrt(distSq) <= 1.0f) {
            // normZ lifts the point onto the unit sphere facing the viewer, and tilting by minus
            // the home latitude moves it back to the home frame. Worked case: the centre point
            // gives normX = normY = 0 and normZ = 1, so latitude = -asin(sin(-homeLat)) = homeLat
            // and longitude = atan2(0, cos homeLat) + homeLon = homeLon.
            float normZ = (float) Math.sqrt(1.0f - distSq);
            float homeLat = (float) Math.toRadians(home.getLatitude());
            float homeLon = (float) Math.toRadians(home.getLongitude());
            double tilt = -homeLat;
            float depth = (float) Math.cos(tilt) * normZ - (float) Math.sin(tilt) * normY;
            location.setLatitude(Math.toDegrees(-Math.asin(normZ * (float) Math.sin(tilt) + normY * (float) Math.cos(tilt))));
            location.setLongitude(Math.toDegrees(Math.atan2(normX, depth) + homeLon));
        }
        return location;
    }
}
