package app.moonphase;

import android.graphics.PointF;
import android.location.Location;

import org.joda.time.DateTimeZone;

import app.bitmap.MiscUtils;

import static java.lang.Math.abs;
import static java.lang.Math.asin;
import static java.lang.Math.atan;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.tan;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

/**
 * Positions of the Sun and the Moon at a time, seen from the Earth's centre or, given a location,
 * from an observer: ecliptic and equatorial coordinates, distance, sidereal time, altitude and
 * azimuth, and the Moon's libration and orientation. The series are the low and medium precision
 * ones of Meeus, Astronomical Algorithms (chapters 12, 13, 22, 25, 40, 47, 48 and 53): about 10"
 * for the Moon and 0.01 degree for the Sun. Angles are in radians unless noted.
 */
public class Almanac {

    /** Zone of the reference times and of the phase tables: universal time. */
    public static final DateTimeZone zone = DateTimeZone.UTC;

    private static final double EARTH_RADIUS_KM = 6378.14;
    private static final double DAY_MILLIS = 86400000.0;
    /** Julian day of 1970-01-01 00:00 UT. */
    private static final double EPOCH_JD = 2440587.5;

    /**
     * Converts a Julian Ephemeris Day (dynamical time, as the series give it) to epoch millis in
     * universal time.
     */
    public static long millisFromJulianDay(double jde) {
        long millis = Math.round((jde - EPOCH_JD) * DAY_MILLIS);
        return millis - Math.round(deltaT(millis) * 1000);
    }

    /** TT - UT in seconds (Espenak and Meeus fits). */
    private static double deltaT(long millis) {
        double year = 1970 + millis / (365.2425 * DAY_MILLIS);
        double t = year - 2000;
        if (year >= 2005) return 62.92 + 0.32217 * t + 0.005589 * t * t;
        if (year >= 1986) return 63.86 + t * (0.3345 + t * (-0.060374 + t * (0.0017275
                + t * (0.000651814 + t * 0.00002373599))));
        double u = (year - 1820) / 100;
        return -20 + 32 * u * u;
    }

    /**
     * A body's place at one time. Ecliptic coordinates are geocentric and apparent (of date);
     * right ascension and declination are topocentric when a location is given.
     */
    public static abstract class Body {
        private final long millis;
        private final Location location;

        /** Apparent geocentric ecliptic longitude and latitude. */
        public double longitude;
        public double latitude;
        /** Apparent right ascension and declination, seen from the location if there is one. */
        public double rightAscension;
        public double declination;
        /** Distance from the Earth's centre, in Earth radii of 6378.14 km. */
        public double distance;
        /** Apparent sidereal time in degrees: local at the location, else at Greenwich. */
        public double siderealTime;

        /** Julian centuries of dynamical time since J2000. */
        final double t;
        /** Longitude of the Moon's mean ascending node. */
        final double node;
        final double nutationLongitude;
        final double obliquity;

        Body(long millis, Location location) {
            this.millis = millis;
            this.location = location;
            double jd = millis / DAY_MILLIS + EPOCH_JD;
            t = (jd + deltaT(millis) / 86400.0 - 2451545.0) / 36525.0;
            // Nutation and obliquity, chapter 22 (0.5" and 0.1").
            node = toRadians(125.04452 - 1934.136261 * t + 0.0020708 * t * t + t * t * t / 450000);
            double sunMean = toRadians(280.4665 + 36000.7698 * t);
            double moonMean = toRadians(218.3165 + 481267.8813 * t);
            nutationLongitude = toRadians((-17.20 * sin(node) - 1.32 * sin(2 * sunMean)
                    - 0.23 * sin(2 * moonMean) + 0.21 * sin(2 * node)) / 3600);
            double nutationObliquity = (9.20 * cos(node) + 0.57 * cos(2 * sunMean)
                    + 0.10 * cos(2 * moonMean) - 0.09 * cos(2 * node)) / 3600;
            obliquity = toRadians(23.4392911 - t * (0.0130041667 + t * (1.639e-7 - t * 5.036e-7))
                    + nutationObliquity);
            // Sidereal time at Greenwich (12.4) from universal time, then apparent and local.
            double d = jd - 2451545.0;
            double ut = d / 36525.0;
            siderealTime = MiscUtils.normalizeDegrees(280.46061837 + 360.98564736629 * d
                    + ut * ut * (0.000387933 - ut / 38710000)
                    + toDegrees(nutationLongitude) * cos(obliquity)
                    + (location != null ? location.getLongitude() : 0));
        }

        /** Sets right ascension and declination from the ecliptic place and distance. */
        void place() {
            double sinE = sin(obliquity), cosE = cos(obliquity);
            double ra = atan2(sin(longitude) * cosE - tan(latitude) * sinE, cos(longitude));
            double dec = asin(sin(latitude) * cosE + cos(latitude) * sinE * sin(longitude));
            if (location != null) {
                // Parallax for the observer (chapter 40).
                double phi = toRadians(location.getLatitude());
                double u = atan(0.99664719 * tan(phi));
                double height = location.getAltitude() / (EARTH_RADIUS_KM * 1000);
                double rhoSin = 0.99664719 * sin(u) + height * sin(phi);
                double rhoCos = cos(u) + height * cos(phi);
                double sinPi = 1 / distance;
                double hourAngle = toRadians(siderealTime) - ra;
                double denominator = cos(dec) - rhoCos * sinPi * cos(hourAngle);
                double shift = atan2(-rhoCos * sinPi * sin(hourAngle), denominator);
                dec = atan2((sin(dec) - rhoSin * sinPi) * cos(shift), denominator);
                ra += shift;
            }
            rightAscension = MiscUtils.normalizeRadians(ra);
            declination = dec;
        }

        public static Body getInstance(Class bodyClass, long millis, Location where) {
            return bodyClass == Sun.class ? new Sun(millis, where) : new Moon(millis, where);
        }

        public long getMillis() {
            return millis;
        }

        public Location getLocation() {
            return location;
        }

        /**
         * Hour angle counted eastward: right ascension minus local sidereal time, -pi..pi. Negative
         * once the body has crossed the meridian.
         */
        public double getHourAngle() {
            return MiscUtils.normalizeRadiansSigned(rightAscension - toRadians(siderealTime));
        }

        /** Geometric altitude above the observer's horizon; NaN without a location. */
        public double getAltitude() {
            if (location == null) return Double.NaN;
            double phi = toRadians(location.getLatitude());
            return asin(sin(phi) * sin(declination)
                    + cos(phi) * cos(declination) * cos(getHourAngle()));
        }

        /** Azimuth from north through east, 0..2pi; NaN without a location. */
        public double getAzimuth() {
            if (location == null) return Double.NaN;
            double phi = toRadians(location.getLatitude());
            double hourAngle = -getHourAngle();
            return MiscUtils.normalizeRadians(Math.PI + atan2(sin(hourAngle),
                    cos(hourAngle) * sin(phi) - tan(declination) * cos(phi)));
        }

        /** x is the azimuth and y the altitude, both in degrees. */
        public PointF getAltitudeAndAzimuth() {
            return new PointF((float) toDegrees(getAzimuth()), (float) toDegrees(getAltitude()));
        }

        /**
         * Half the time the body spends above the altitude whose sine is s0, as an hour angle, for
         * an observer whose latitude has sine s1 and cosine c1. Positive infinity when the body
         * stays below that altitude all day, negative infinity when it stays above.
         */
        public double hourAngleOffset(double s0, double s1, double c1) {
            double cosine = (s0 - s1 * sin(declination)) / (c1 * cos(declination));
            return abs(cosine) > 1 ? Math.copySign(Double.POSITIVE_INFINITY, cosine) : Math.acos(cosine);
        }

        /** Illuminated fraction of the disk as seen from the Earth. */
        public double fraction() {
            return 1;
        }
    }

    /** The Sun, from chapter 25. */
    public static class Sun extends Body {
        public Sun(long millis) {
            this(millis, null);
        }

        public Sun(long millis, Location where) {
            super(millis, where);
            double anomaly = toRadians(357.52911 + t * (35999.05029 - 0.0001537 * t));
            double eccentricity = 0.016708634 - t * (0.000042037 + 0.0000001267 * t);
            double center = (1.914602 - t * (0.004817 + 0.000014 * t)) * sin(anomaly)
                    + (0.019993 - 0.000101 * t) * sin(2 * anomaly) + 0.000289 * sin(3 * anomaly);
            double trueAnomaly = anomaly + toRadians(center);
            // Mean longitude plus the equation of centre, less 20.5" of aberration, plus nutation
            longitude = MiscUtils.normalizeRadians(toRadians(280.46646 + t * (36000.76983
                    + 0.0003032 * t) + center - 0.00569) + nutationLongitude);
            double au = 1.000001018 * (1 - eccentricity * eccentricity)
                    / (1 + eccentricity * cos(trueAnomaly));
            distance = au * 149597870.7 / EARTH_RADIUS_KM;
            place();
        }
    }

    /** How the Moon's axis leans, chapter 53: its position angle is about amplitude * cos(latitude - colatitude), in degrees. */
    public static class Rotation {
        /** The Moon's right ascension, degrees. */
        public final double latitude;
        /** Right ascension at which the axis leans furthest east, degrees. */
        public final double colatitude;
        /** Greatest lean of the axis from celestial north, degrees. */
        public final double amplitude;

        Rotation(double latitude, double colatitude, double amplitude) {
            this.latitude = latitude;
            this.colatitude = colatitude;
            this.amplitude = amplitude;
        }
    }

    /** The Moon, from the periodic terms of chapter 47. */
    public static class Moon extends Body {
        /** D, M, M', F multipliers, then the sine (1e-6 degree) and cosine (1e-3 km) coefficients. */
        private static final int[] LONGITUDE_DISTANCE = {
                0, 0, 1, 0, 6288774, -20905355,  2, 0, -1, 0, 1274027, -3699111,
                2, 0, 0, 0, 658314, -2955968,    0, 0, 2, 0, 213618, -569925,
                0, 1, 0, 0, -185116, 48888,      0, 0, 0, 2, -114332, -3149,
                2, 0, -2, 0, 58793, 246158,      2, -1, -1, 0, 57066, -152138,
                2, 0, 1, 0, 53322, -170733,      2, -1, 0, 0, 45758, -204586,
                0, 1, -1, 0, -40923, -129620,    1, 0, 0, 0, -34720, 108743,
                0, 1, 1, 0, -30383, 104755,      2, 0, 0, -2, 15327, 10321,
                0, 0, 1, 2, -12528, 0,           0, 0, 1, -2, 10980, 79661,
                4, 0, -1, 0, 10675, -34782,      0, 0, 3, 0, 10034, -23210,
                4, 0, -2, 0, 8548, -21636,       2, 1, -1, 0, -7888, 24208,
                2, 1, 0, 0, -6766, 30824,        1, 0, -1, 0, -5163, -8379,
                1, 1, 0, 0, 4987, -16675,        2, -1, 1, 0, 4036, -12831,
                2, 0, 2, 0, 3994, -10445,        4, 0, 0, 0, 3861, -11650,
                2, 0, -3, 0, 3665, 14403,        0, 1, -2, 0, -2689, -7003,
                2, 0, -1, 2, -2602, 0,           2, -1, -2, 0, 2390, 10056,
                1, 0, 1, 0, -2348, 6322,         2, -2, 0, 0, 2236, -9884,
                0, 1, 2, 0, -2120, 5751,         0, 2, 0, 0, -2069, 0,
                2, -2, -1, 0, 2048, -4950,       2, 0, 1, -2, -1773, 4130,
                2, 0, 0, 2, -1595, 0,            4, -1, -1, 0, 1215, -3958,
                0, 0, 2, 2, -1110, 0,            3, 0, -1, 0, -892, 3258,
                2, 1, 1, 0, -810, 2616,          4, -1, -2, 0, 759, -1897,
                0, 2, -1, 0, -713, -2117,        2, 2, -1, 0, -700, 2354,
                2, 1, -2, 0, 691, 0,             2, -1, 0, -2, 596, 0,
                4, 0, 1, 0, 549, -1423,          0, 0, 4, 0, 537, -1117,
                4, -1, 0, 0, 520, -1571,         1, 0, -2, 0, -487, -1739,
                2, 1, 0, -2, -399, 0,            0, 0, 2, -2, -381, -4421,
                1, 1, 1, 0, 351, 0,              3, 0, -2, 0, -340, 0,
                4, 0, -3, 0, 330, 0,             2, -1, 2, 0, 327, 0,
                0, 2, 1, 0, -323, 1165,          1, 1, -1, 0, 299, 0,
                2, 0, 3, 0, 294, 0,              2, 0, -1, -2, 0, 8752,
        };
        /** D, M, M', F multipliers, then the sine coefficient (1e-6 degree). */
        private static final int[] LATITUDE = {
                0, 0, 0, 1, 5128122,    0, 0, 1, 1, 280602,     0, 0, 1, -1, 277693,
                2, 0, 0, -1, 173237,    2, 0, -1, 1, 55413,     2, 0, -1, -1, 46271,
                2, 0, 0, 1, 32573,      0, 0, 2, 1, 17198,      2, 0, 1, -1, 9266,
                0, 0, 2, -1, 8822,      2, -1, 0, -1, 8216,     2, 0, -2, -1, 4324,
                2, 0, 1, 1, 4200,       2, 1, 0, -1, -3359,     2, -1, -1, 1, 2463,
                2, -1, 0, 1, 2211,      2, -1, -1, -1, 2065,    0, 1, -1, -1, -1870,
                4, 0, -1, -1, 1828,     0, 1, 0, 1, -1794,      0, 0, 0, 3, -1749,
                0, 1, -1, 1, -1565,     1, 0, 0, 1, -1491,      0, 1, 1, 1, -1475,
                0, 1, 1, -1, -1410,     0, 1, 0, -1, -1344,     1, 0, 0, -1, -1335,
                0, 0, 3, 1, 1107,       4, 0, 0, -1, 1021,      4, 0, -1, 1, 833,
                0, 0, 1, -3, 777,       4, 0, -2, 1, 671,       2, 0, 0, -3, 607,
                2, 0, 2, -1, 596,       2, -1, 1, -1, 491,      2, 0, -2, 1, -451,
                0, 0, 3, -1, 439,       2, 0, 2, 1, 422,        2, 0, -3, -1, 421,
                2, 1, -1, 1, -366,      2, 1, 0, 1, -351,       4, 0, 0, 1, 331,
                2, -1, 1, 1, 315,       2, -2, 0, -1, 302,      0, 0, 1, 3, -283,
                2, 1, 1, -1, -229,      1, 1, 0, -1, 223,       1, 1, 0, 1, 223,
                0, 1, -2, -1, -220,     2, 1, -1, -1, -220,     1, 0, 1, 1, -185,
                2, -1, -2, -1, 181,     0, 1, 2, 1, -177,       4, 0, -2, -1, 176,
                4, -1, -1, -1, 166,     1, 0, 1, -1, -164,      4, 0, 1, -1, 132,
                1, 0, -1, -1, -119,     4, -1, 0, -1, 115,      2, -2, 0, 1, 107,
        };
        /** Inclination of the lunar equator to the ecliptic. */
        private static final double INCLINATION = toRadians(1.54242);
        /** Mean distance, 384400 km, in Earth radii. */
        private static final double MEAN_DISTANCE = 384400 / EARTH_RADIUS_KM;

        /** Mean argument of latitude. */
        private final double argument;

        public Moon(long millis) {
            this(millis, null);
        }

        public Moon(long millis, Location where) {
            super(millis, where);
            double t2 = t * t, t3 = t2 * t, t4 = t3 * t;
            double meanLongitude = 218.3164477 + 481267.88123421 * t - 0.0015786 * t2 + t3 / 538841 - t4 / 65194000;
            double d = toRadians(297.8501921 + 445267.1114034 * t - 0.0018819 * t2 + t3 / 545868 - t4 / 113065000);
            double m = toRadians(357.5291092 + 35999.0502909 * t - 0.0001536 * t2 + t3 / 24490000);
            double mp = toRadians(134.9633964 + 477198.8675055 * t + 0.0087414 * t2 + t3 / 69699 - t4 / 14712000);
            argument = toRadians(93.2720950 + 483202.0175233 * t - 0.0036539 * t2 - t3 / 3526000 + t4 / 863310000);
            double e = 1 - 0.002516 * t - 0.0000074 * t2;
            double sumL = 0, sumR = 0, sumB = 0;
            for (int i = 0; i < LONGITUDE_DISTANCE.length; i += 6) {
                int[] c = LONGITUDE_DISTANCE;
                double arg = c[i] * d + c[i + 1] * m + c[i + 2] * mp + c[i + 3] * argument;
                double factor = Math.pow(e, abs(c[i + 1]));
                sumL += c[i + 4] * factor * sin(arg);
                sumR += c[i + 5] * factor * cos(arg);
            }
            for (int i = 0; i < LATITUDE.length; i += 5) {
                int[] c = LATITUDE;
                double arg = c[i] * d + c[i + 1] * m + c[i + 2] * mp + c[i + 3] * argument;
                sumB += c[i + 4] * Math.pow(e, abs(c[i + 1])) * sin(arg);
            }
            double a1 = toRadians(119.75 + 131.849 * t);
            double a2 = toRadians(53.09 + 479264.290 * t);
            double a3 = toRadians(313.45 + 481266.484 * t);
            double lp = toRadians(meanLongitude);
            sumL += 3958 * sin(a1) + 1962 * sin(lp - argument) + 318 * sin(a2);
            sumB += -2235 * sin(lp) + 382 * sin(a3) + 175 * sin(a1 - argument) + 175 * sin(a1 + argument)
                    + 127 * sin(lp - mp) - 115 * sin(lp + mp);
            longitude = MiscUtils.normalizeRadians(toRadians(meanLongitude + sumL / 1e6) + nutationLongitude);
            latitude = toRadians(sumB / 1e6);
            distance = (385000.56 + sumR / 1000) / EARTH_RADIUS_KM;
            place();
        }

        /** Distance as a fraction of the mean distance of 384,400 km. */
        public double getDistanceRatio() {
            return distance / MEAN_DISTANCE;
        }

        /**
         * Optical libration in degrees (chapter 53): x in longitude, y in latitude. Positive
         * values turn the east limb and the north pole toward the Earth.
         */
        public PointF getLibration() {
            double w = longitude - nutationLongitude - node;
            double a = atan2(sin(w) * cos(latitude) * cos(INCLINATION) - sin(latitude) * sin(INCLINATION),
                    cos(w) * cos(latitude));
            return new PointF((float) MiscUtils.normalizeDegreesSigned(toDegrees(a - argument)),
                    (float) toDegrees(librationLatitude()));
        }

        private double librationLatitude() {
            double w = longitude - nutationLongitude - node;
            return asin(-sin(w) * cos(latitude) * sin(INCLINATION) - sin(latitude) * cos(INCLINATION));
        }

        /** The lean of the Moon's axis on the sky, from chapter 53 without physical libration. */
        public Rotation getRotation() {
            double v = node + nutationLongitude;
            double x = sin(INCLINATION) * sin(v);
            double y = sin(INCLINATION) * cos(v) * cos(obliquity) - cos(INCLINATION) * sin(obliquity);
            double amplitude = asin(sqrt(x * x + y * y) / cos(librationLatitude()));
            return new Rotation(toDegrees(rightAscension), toDegrees(atan2(x, y)), toDegrees(amplitude));
        }

        /**
         * How far, in degrees, the bright limb's position angle (chapter 48, north through east)
         * turns from due west while waxing (phase below 0.5) or due east while waning.
         */
        public double rotationAt(double phase) {
            Body sun = new Sun(getMillis());
            double chi = atan2(cos(sun.declination) * sin(sun.rightAscension - rightAscension),
                    sin(sun.declination) * cos(declination)
                            - cos(sun.declination) * sin(declination) * cos(sun.rightAscension - rightAscension));
            return MiscUtils.normalizeDegreesSigned(toDegrees(chi) - (phase < 0.5 ? 270 : 90));
        }

        /** Illuminated fraction of the disk (chapter 48). */
        @Override
        public double fraction() {
            Body sun = new Sun(getMillis());
            double elongation = Math.acos(cos(latitude) * cos(longitude - sun.longitude));
            double phaseAngle = atan2(sun.distance * sin(elongation), distance - sun.distance * cos(elongation));
            return (1 + cos(phaseAngle)) / 2;
        }
    }
}
