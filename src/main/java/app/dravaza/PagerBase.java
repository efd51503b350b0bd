/*
 * Abstract alarm-services base that supplies a moon image source as its page adapter and exposes
 * shared debug flags. The flags are reachable through a static getter and a Companion wrapper,
 * which AdContainer uses.
 */
package app.dravaza;

import dev.raltelio.BaseApplication;

import geozone.Geozone;

import app.moon.MoonImageSource;

import app.time.AlarmServices;

public abstract class PagerBase extends AlarmServices {

    public static final Companion Companion = new Companion();

    @Override
    protected Geozone createPageAdapter(final int range) {
        // range is ignored; each call returns a new source bound to this instance.
        return new MoonImageSource(this);
    }

    private static final BaseApplication.LoggingConfig debugFlags =
            BaseApplication.debugState;

    public static final BaseApplication.LoggingConfig getDebugFlags() {
        return debugFlags;
    }

    public static final class Companion {
        private Companion() {}

        public final BaseApplication.LoggingConfig getDebugFlags() {
            return PagerBase.getDebugFlags();
        }
    }
}
