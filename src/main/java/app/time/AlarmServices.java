package app.time;

import android.content.Context;

import org.joda.time.DateTimeZone;

import app.zone.DefaultTimeZoneProvider;
import dev.raltelio.BaseApplication;
import dev.raltelio.alarm.AlarmNotifier;
import geozone.Geozone;

/**
 * Application layer that serves alarms: the notifier that shows them and the geozones they are
 * computed for.
 */
public abstract class AlarmServices extends BaseApplication {

    public static final Companion Companion = new Companion();
    public static final Instance instance = new Instance();

    public abstract AlarmNotifier getAlarmNotifier(Context context);

    /**
     * Builds the geozone stored under the given id.
     */
    protected abstract Geozone createPageAdapter(int id);

    public static AlarmServices from(Context context) {
        return (AlarmServices) BaseApplication.from(context);
    }

    /**
     * The zone of the app's own geozone, or the device zone when that has none.
     */
    public DateTimeZone getZone() {
        DateTimeZone zone = createPageAdapter(0).getTimeZone();
        return zone != null ? zone : DefaultTimeZoneProvider.current();
    }

    public static final class Companion {
        private Companion() {
        }

        public Geozone findGeozone(Context context, int id) {
            return from(context).createPageAdapter(id);
        }
    }

    public static final class Instance {
        private Instance() {
        }

        public AlarmServices get(Context context) {
            return from(context);
        }
    }
}
