package app.moonphase;

import android.location.Location;

import dev.raltelio.BaseApplication;

import app.bitmap.MiscUtils;

import java.util.Date;

/**
 * A Date holding the event time. position and phaseAngle keep the state of the final iteration.
 */
@SuppressWarnings("WeakerAccess")
public class AstroEvent extends Date {

    /**
     * @param bodyClass Almanac.Moon or Almanac.Sun
     * @param altitude target altitude in radians; beyond +/-1.57 the time of zero (positive) or 180 degree (negative) hour angle is sought
     * @param startMillis initial guess
     * @param where location of the observer
     * @param flags 1 to search forward instead of backward, 2 for accurate moonrise or -set, 4 to disable rounding to minute
     */
    public AstroEvent(Class bodyClass, double altitude, long startMillis, Location where, int flags) {
        // With flag 2, iterations grow with latitude: 45 degrees adds 90.
        boolean useParallax = (flags & 2) > 0;

        long time = startMillis;

        int iterations;
        // The moon gets 6 iterations, every other body 2.
        if (bodyClass == Almanac.Moon.class)
            iterations = 6;
        else
            iterations = 2;

        if (useParallax)
            iterations += (int) (2 * Math.abs(where.getLatitude()));

        // Targets beyond +/-1.57 rad use hour-angle mode, and phaseAngle becomes the altitude
        // reached.
        if (Math.abs(altitude) > 1.57) {
            while (true) {
                position = Almanac.Body.getInstance(bodyClass, time, where);
                // Step by the remaining hour angle, 239344 ms of time per degree
                double delta = normalizedAngle();
                if (altitude < 0)
                    delta = MiscUtils.normalizeDegreesSigned(delta + 180);
                // A 0.5 degree offset moves time by about 119.7 s.
                time += (long) (239344L * delta);
                iterations--;
                // Stops within 0.005 degree, about 1.2 s, or when iterations run out.
                if (!(Math.abs(delta) > 0.005) || iterations < 0) {
                    phaseAngle = getPosition().getAltitude();
                    break;
                }
            }

        } else {
            phaseAngle = altitude;

            // Vertical component of a unit vector in the observer's local coordinate system, toward the body
            double s0 = Math.sin(altitude);
            // Sine and cosine of the observer's latitude
            double s1 = Math.sin(Math.toRadians(where.getLatitude()));
            double c1 = Math.cos(Math.toRadians(where.getLatitude()));

            // 0 marks the first pass. Afterwards it holds the previous finite estimate for the
            // convergence test.
            long previousEstimate = 0;

            int direction = (flags & 1) > 0 ? 1 : -1;

            do {
                position = Almanac.Body.getInstance(bodyClass, time, where);

                // Re-anchors once from rise or set found in hour-angle mode, since +/-pi/2 exceed
                // 1.57. Moving by 86,400,000 ms and setting previousEstimate nonzero prevent a repeat.
                if (previousEstimate == 0 && getPosition().getAltitude() < altitude) { // Below the target altitude at the start

                    long moonset = new AstroEvent(bodyClass, -1.5707963267948966, startMillis, where, 0).getTime();
                    if (direction > 0) {
                        if (startMillis > moonset) {
                            long moonrise = new AstroEvent(bodyClass, 1.5707963267948966, startMillis, where, 0).getTime();
                            time = moonrise - 24 * 3600 * 1000;
                            previousEstimate = 1;
                            continue;
                        }

                    } else if (startMillis < moonset) {

                        long moonrise = new AstroEvent(bodyClass, 1.5707963267948966, startMillis, where, 0).getTime();
                        time = moonrise + 24 * 3600 * 1000;
                        previousEstimate = 1;
                        continue;
                    }
                }

                double angle = getPosition().hourAngleOffset(s0, s1, c1);
                long next;
                if (Double.isInfinite(angle)) {
                    // jump a day in the right direction
                    next = time - (long) (Math.signum(angle) * direction * 8.64E07);
                } else {
                    double millisPerDegree = 239344L;
                    next = time + (long) (normalizedAngle() * millisPerDegree)
                            + (long) direction * (long) (millisPerDegree * Math.toDegrees(angle));
                    // previousEstimate is updated only on finite steps, so a day jump never satisfies the 10 s
                    // test.
                    previousEstimate = time;
                }
                // The loop ends when successive estimates are within 10,000 ms or iterations are
                // used up.
                iterations--;
                time = next;
            } while (Math.abs(time - previousEstimate) > 10000 && iterations >= 0);
        }
        // Flag 4 keeps exact milliseconds. Otherwise roundToUnit with 60 is applied.
        setTime((flags & 4) > 0 ? getPosition().getMillis() : MiscUtils.roundToUnit(getPosition().getMillis(), 60L));
    }

    /**
     * Right ascension minus sidereal time, in degrees, normalized to a signed range.
     */
    private double normalizedAngle() {
        return MiscUtils.normalizeDegreesSigned(Math.toDegrees(getPosition().rightAscension) - getPosition().siderealTime);
    }

    public final double getPhaseAngle() {
        return phaseAngle;
    }

    private double phaseAngle;

    public final double getFraction() {
        return getPosition().fraction();
    }

    private Almanac.Body position;
    public final Almanac.Body getPosition() { return position; }
    private static final BaseApplication.LoggingConfig ephemeris = BaseApplication.debugState;

    public String toString() {
        return (Math.toDegrees(phaseAngle) + "\u00b0 at " + super.toString());
    }

    public static final Companion COMPANION = new Companion();

    public static final class Companion {
        private Companion() {}
    }
}
