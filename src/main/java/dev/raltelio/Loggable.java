/*
 * Gives each instance a log tag and mirrors the shared debug flag into a static field.
 */
package dev.raltelio;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class Loggable {

    private final String tag;
    static public boolean debugLogging;

    public static final DefaultCompanion Companion = new DefaultCompanion((DefaultConstructorMarker) null);

    static {
        // Copied once when the class loads; after that, BaseApplication.initialize writes
        // debugLogging directly.
        Loggable.debugLogging = BaseApplication.debugState.enabled;
    }

    final public static class DefaultCompanion {
        private DefaultCompanion() {
        }

        public DefaultCompanion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public final String getTag() {
        return this.tag;
    }

    /**
     * Subclasses must be nested classes, since getEnclosingClass is null for a top-level class.
     */
    public Loggable() {
        String simpleName = this.getClass().getEnclosingClass().getSimpleName();
        this.tag = simpleName;
    }
}
