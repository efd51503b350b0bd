package astro;

/**
 * Settings of the app's network fetches.
 */
public final class MoonService {
    /**
     * The network timeout in milliseconds; the application sets it at start.
     */
    public static int LOW_PRECISION;

    private MoonService() {
    }
}
