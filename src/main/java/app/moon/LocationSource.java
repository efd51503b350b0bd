package app.moon;

/**
 * Whether cached moon pictures may be reused; while off, widgets and the imagery generator render
 * them afresh.
 */
public final class LocationSource {
    private static boolean enabled = true;

    private LocationSource() {
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
