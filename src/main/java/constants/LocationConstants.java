package constants;

/**
 * Location tuning shared by the location sources and formatters.
 */
public final class LocationConstants {
    private LocationConstants() {
    }

    /**
     * Metres a fix must move to count as a new location.
     */
    public static final float SMALLEST_DISPLACEMENT_FRAGMENT = 1000f;

    /**
     * Decimal places of shown and stored coordinates.
     */
    public static final int DECIMAL_PLACES = 4;
}
