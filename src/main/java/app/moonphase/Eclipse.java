/*
 * Finds a lunar eclipse near a given moon phase and describes its circumstances. computeEclipse
 * first rejects phases where the moon is too far from the point opposite the sun. It then
 * evaluates series in the lunation number for the time of greatest eclipse, gamma and u, and turns
 * them into half-durations and shadow radii. findEclipse and eclipseAt are the entry points: they
 * build the eclipse, then applyTimeOffset moves the moon's separation from the shadow centre to
 * the requested time. The predicates and fraction getters compare a time, or that separation,
 * against timeMillis, the half windows and the radii.
 */
package app.moonphase;

import android.location.Location;

import dev.raltelio.astro.EclipseCoords;

import app.bitmap.MiscUtils;

@SuppressWarnings("WeakerAccess")
public class Eclipse extends AstroBody {

    /**
     * Magnitudes from (shadow size minus |gamma|) / 0.545, for the penumbra and for the umbra.
     */
    public double penumbraFraction;
    public double umbraFraction;
    public float magnitude;
    /**
     * Time of the phase the search started from; getTime2 fills it from timeMillis when it is
     * zero.
     */
    private long referenceTime;

    /**
     * Returns null when the screen fails or when the phase time lies outside the penumbral window.
     * With preferExact it recurses exactly once, through a MoonPhase built at the computed
     * greatest-eclipse time.
     */
    private static Eclipse computeEclipse(MoonPhase phase, boolean preferExact) {
        final Almanac.Moon moon = new Almanac.Moon(phase.timeMillis);
        final Almanac.Body sun = new Almanac.Sun(phase.timeMillis);
        float highness = (float) Math.toDegrees(sun.declination + moon.declination);
        double lonRaw = Math.toDegrees(sun.rightAscension - moon.rightAscension) - 180;
        float longitude = (float) MiscUtils.normalizeDegreesSigned(lonRaw);
        // At opposition the moon's declination is close to the negative of the sun's, so their sum
        // and the right-ascension offset from 180 degrees together measure the distance from the
        // anti-solar point in degrees.
        if (Math.hypot(highness, longitude) > 2.1772000789642334) {
            // Moon too far from the point opposite the sun for an eclipse
            return null;
        }

        Eclipse eclipse;

        long time;

        double jde;
        // K counts lunations; T turns it into Julian centuries at 1236.85 lunations per century.
        // jde is the mean phase time as a Julian ephemeris day.
        double K = MoonPhase.phaseFromTime(phase.timeMillis, 0.5f);
        double T = K / 1236.85;
        double T2 = T * T;
        double T3 = T * T2;
        double T4 = T * T3;
        jde = 29.530588861 * K + 2451550.09766 + 0.00015437 * T2 - 0.00000015 * T3 + 0.00000000073 * T4;
        // E scales the terms that depend on the sun's mean anomaly, to allow for the changing
        // eccentricity of Earth's orbit.
        double E = 1.0 - T * 0.002516 - 0.0000074 * T2;

        double msolar = Math.toRadians(MiscUtils.normalizeDegrees(
                29.1053567 * K + 2.5534 - 0.0000014 * T2 - 0.00000011 * T3));
        double mlunar = Math.toRadians(MiscUtils.normalizeDegrees(
                385.81693528 * K + 201.5643 + 0.0107582 * T2 + 0.00001238 * T3 - 0.000000058 * T4));
        double F = MiscUtils.normalizeDegrees(
                390.67050284 * K + 160.7108 - 0.0016118 * T2 - 0.00000227 * T3 + T4 * 0.000000011);
        double omega = Math.toRadians(MiscUtils.normalizeDegrees(
                124.7746 - 1.56375588 * K + 0.0020672 * T2 + T3 * 0.00000215));
        // The argument of latitude, corrected by the node longitude omega; sin and cos of f set
        // gamma's sign and size.
        double f = Math.toRadians(F - Math.sin(omega) * 0.02665);
        double venus = Math.toRadians(K * 0.107408 + 299.77 - T2 * 0.009173);

        // Series terms for the time of greatest eclipse and the shadow geometry
        double twoMsolar = msolar * 2.0;
        double twoMlunar = mlunar * 2.0;
        double sum = mlunar + msolar;
        double difference = mlunar - msolar;
        double twoF = 2.0 * f;
        double e73 = 0.0073 * E;
        // P and Y feed gamma, the least distance of the moon's centre from the shadow axis, in
        // Earth radii.
        double P = 0.207 * E * Math.sin(msolar) + 0.0024 * E * Math.sin(twoMsolar) - Math.sin(mlunar) * 0.0392
                + Math.sin(twoMlunar) * 0.0116 - Math.sin(sum) * e73 + 0.0067 * E * Math.sin(difference)
                + Math.sin(twoF) * 0.0118;
        double Y = 5.2207 - E * 0.0048 * Math.cos(msolar) + 0.002 * E * Math.cos(twoMsolar)
                - Math.cos(mlunar) * 0.3299 - 0.006 * E * Math.cos(sum) + 0.0041 * E * Math.cos(difference);
        double gamma = (P * Math.cos(f) + Y * Math.sin(f)) * (1.0 - Math.abs(Math.cos(f)) * 0.0048);
        // u adjusts the shadow radii: it is added to the penumbral limit and subtracted from the
        // umbral and central limits below.
        double u = 0.0046 * E * Math.cos(msolar) + 0.0059 - Math.cos(mlunar) * 0.0182
                + Math.cos(twoMlunar) * 0.0004 - Math.cos(sum) * 0.0005;
        double corrections = Math.sin(mlunar) * -0.4065 + 0.1727 * E * Math.sin(msolar)
                + Math.sin(twoMlunar) * 0.0161 - Math.sin(twoF) * 0.0097 + e73 * Math.sin(difference)
                - 0.005 * E * Math.sin(sum) - Math.sin(mlunar - twoF) * 0.0023 + 0.0021 * E * Math.sin(twoMsolar)
                + Math.sin(mlunar + twoF) * 0.0012 + 0.0006 * E * Math.sin(twoMlunar + msolar)
                - Math.sin(3.0 * mlunar) * 0.0004 - E * 0.0003 * Math.sin(msolar + twoF)
                + Math.sin(venus) * 0.0003;
        double e2 = E * 0.0002;

        // The periodic corrections are in days and are added to jde before it is converted to
        // milliseconds.
        time = Almanac.millisFromJulianDay(jde + (corrections - Math.sin(msolar - twoF) * e2
                - e2 * Math.sin(twoMlunar - msolar) - Math.sin(omega) * 0.0002));

        // The recursive call repeats the screen and the window check against the refined phase, so
        // it can still return null.
        if (preferExact) {
            MoonPhase nearest = new MoonPhase(time);
            return computeEclipse(nearest, false);
        } else {
            eclipse = new Eclipse();
        }
        eclipse.coords = new EclipseCoords(longitude, highness);
        eclipse.referenceTime = phase.timeMillis;
        eclipse.timeMillis = time;

        // Each half-window is sqrt(limit² − gamma²) / n hours, where n is the moon's hourly motion
        // in the same units. Example: gamma 0, u 0.01, cos(mlunar) 1 gives n 0.5858, about
        // 6,145,442 ms per radius, and a totalHalfWindow of about 9,631,750 ms. When |gamma|
        // exceeds a limit, sqrt gives NaN and the cast to long gives 0, so that stage does not
        // occur.
        double umbral = 1.0128 - u;
        double n = Math.cos(mlunar) * 0.04 + 0.5458;
        double penumbral = 1.5573 + u;
        double millisPerRadius = 3.6E06 / n;
        double gamma2 = gamma * gamma;
        double penumbralRoot = Math.sqrt(penumbral * penumbral - gamma2);
        double central = 0.4678 - u;
        eclipse.totalHalfWindow = (long) (millisPerRadius * penumbralRoot);
        eclipse.partialHalfWindow = (long) (Math.sqrt(umbral * umbral - gamma2) * millisPerRadius);
        eclipse.centralHalfWindow = (long) (Math.sqrt(central * central - gamma2) * millisPerRadius);

        // Accepts only a starting phase time that lies within the penumbral half-window of
        // greatest eclipse.
        if (Math.abs(eclipse.referenceTime - eclipse.timeMillis) >= eclipse.totalHalfWindow) {
            return null;
        }
        // radius is assigned inside this expression, from the moon's distance. fac rescales the
        // fixed shadow-radius coefficients in proportion to it.
        float fac = (eclipse.radius = 3.584734E08F / ((float) moon.distance * 6378.14F) / 3600.0F) / 0.27241F;
        eclipse.penumbraRadius = (float) (1.2848000526428223 + u) * fac;
        eclipse.umbraRadius = (float) (0.7402999997138977 - u) * fac;

        Almanac.Rotation rotation = moon.getRotation();
        double sunLatitude = moon.rotationAt(phase.phase);
        double latitude = rotation.latitude;
        double colatitude = rotation.colatitude;
        eclipse.magnitude = (float) (sunLatitude - Math.cos(Math.toRadians(latitude - colatitude)) * rotation.amplitude);
        eclipse.penumbraFraction = (penumbral - Math.abs(gamma)) / 0.545;
        eclipse.umbraFraction = (umbral - Math.abs(gamma)) / 0.545;

        return eclipse;
    }

    /**
     * Runs only when referenceTime falls in the partial, non-central stage. The precise flag does
     * not affect the result.
     */
    private void applyTimeOffset(boolean precise) {
        if (!isPartialAt(referenceTime)) return;

        // Reuses this object when both times fall in the same minute; otherwise it recomputes the
        // eclipse at greatest eclipse.
        Eclipse mid = (referenceTime / 60000L == timeMillis / 60000L) ? this :
                Eclipse.computeEclipse(new MoonPhase(timeMillis), false);
        if (mid == null) return;

        float proportion = (float) mid.umbraFraction / (mid.umbraSeparation() / (mid.radius * 2.0f));
        // Overwrites the separation stored in coords, so the fraction getters then describe the
        // reference time.
        coords.setRadius(umbraRadius + radius - proportion * umbraSeparation());
    }

    public static Eclipse eclipseAt(long millis, boolean precise) {
        MoonPhase next = new MoonPhase(millis);
        return Eclipse.findEclipse(next, precise);
    }

    public static Eclipse findEclipse(MoonPhase next, boolean precise) {
        Eclipse result = Eclipse.computeEclipse(next, precise);
        if (result != null)
            result.applyTimeOffset(precise);
        return result;
    }

    /**
     * All three are half-durations around timeMillis, from the penumbral, umbral and central
     * limits respectively. Zero means that stage is absent.
     */
    public long totalHalfWindow = 0;
    public long partialHalfWindow = 0;
    public long centralHalfWindow = 0;

    /**
     * Defaults that stay in place unless computeEclipse overwrites them.
     */
    public float radius = 0.25f;
    public float umbraRadius = 0.6793987f;
    public float penumbraRadius = 1.1791050f;

    private float penumbraSeparation() {
        return radius + penumbraRadius - coords.getRadius();
    }

    private float umbraSeparation() {
        return radius + umbraRadius - coords.getRadius();
    }

    /**
     * Uses totalHalfWindow, the penumbral-limit window, so this is the first contact with the
     * penumbra.
     */
    public long getUmbraStart() {
        return timeMillis - totalHalfWindow;
    }

    /**
     * The search runs backward (flags 6: accurate, unrounded) for the moon reaching a slightly
     * negative altitude. max keeps the result from falling before the global start.
     */
    public long getLocalStart(Location location) {
        return Math.max(new AstroEvent(Almanac.Moon.class, -0.0145444099,
                getUmbraStart(), location, 6).getTime(), getUmbraStart());
    }

    public long getUmbraEnd() {
        return timeMillis + totalHalfWindow;
    }

    /**
     * The same search run forward (flags 7). min caps the result at the global end.
     */
    public long getLocalEnd(Location location) {
        return Math.min(new AstroEvent(Almanac.Moon.class, -0.0145444099,
                getUmbraEnd(), location, 7).getTime(), getUmbraEnd());
    }

    public long getTime2() {
        if (referenceTime == 0) referenceTime = timeMillis;
        return referenceTime;
    }

    public float getUmbraLimit() {
        return umbraRadius + radius;
    }

    public float getPenumbraLimit() {
        return penumbraRadius + radius;
    }

    /**
     * Gives 0 beyond the penumbral limit and 1 inside the umbral limit, with a linear ramp between
     * them. Example: radius 0.25, penumbraRadius 1.179 and separation 1.3 give (1.429 − 1.3) / 0.5
     * = 0.258.
     */
    public float getObscuredFraction() {
        return (coords.getRadius() > getPenumbraLimit()) ? 0 :
                ((coords.getRadius() > getUmbraLimit()) ? penumbraSeparation() / (2 * radius) :
                        1);
    }

    public float getUmbraFraction() {
        // Clamped to the range 0 to 0.8; it is 0 once the separation exceeds umbraRadius.
        return Math.max(0, Math.min(0.8f, (umbraRadius - coords.getRadius()) / umbraRadius));
    }

    /**
     * Ramps from 0 at the umbral limit to 1 at the inner limit, where the moon's disc lies wholly
     * inside the umbra.
     */
    public float getProgress() {
        return (coords.getRadius() > getUmbraLimit()) ? 0 :
                ((coords.getRadius() > getUmbraInnerLimit()) ? umbraSeparation() / (2 * radius) :
                        1);
    }

    public float getUmbraInnerLimit() {
        return umbraRadius - radius;
    }

    public boolean isPartial() {
        return !isTotal() && partialHalfWindow > 0;
    }

    /**
     * The stages are exclusive: central is tested first, then partial, then penumbral, each
     * against its own half-window.
     */
    public boolean isPartialAt(long timeMillis) {
        return !isCentralAt(timeMillis) && Math.abs(timeMillis - this.timeMillis) < partialHalfWindow;
    }

    /**
     * True only when a penumbral window exists with neither an umbral nor a central window.
     */
    public boolean isAnnular() {
        return !isTotal() && !isPartial() && totalHalfWindow > 0;
    }

    public boolean isPenumbralAt(long timeMillis) {
        return !isCentralAt(timeMillis) && !isPartialAt(timeMillis)
                && Math.abs(timeMillis - this.timeMillis) < totalHalfWindow;
    }

    public boolean isTotal() {
        return centralHalfWindow > 0;
    }

    public boolean isCentralAt(long timeMillis) {
        return Math.abs(timeMillis - this.timeMillis) < centralHalfWindow;
    }

    public String toString() {
        // getTime2 may set referenceTime as a side effect.
        return String.format("%1.0f%% total at %tc", getProgress() * 100f, getTime2());
    }
}
