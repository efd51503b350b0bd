package moon;

/**
 * Build switch for the renderer's realistic ('m') surface: when on, it is drawn DOT3 bump-mapped
 * with a separate translucent colour overlay on a mesh slightly above the surface.
 */
public final class BuildFlags {
    private static final boolean ENABLED = true;

    private BuildFlags() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }
}
