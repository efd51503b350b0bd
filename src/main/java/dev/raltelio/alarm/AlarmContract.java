package dev.raltelio.alarm;

/**
 * Columns of the alarms table behind AlarmProvider.
 */
public final class AlarmContract {
    private AlarmContract() {
    }

    public static final class AlarmColumns {
        private AlarmColumns() {
        }

        /**
         * In the order Alarm.loadFromCursor reads the columns by index.
         */
        public static final String[] PROJECTION = {
                "_id", "type", "alarm_offset", "hour", "minute", "days_of_week", "enabled",
                "vibrate", "label", "sound", "geozone_id", "alert_type", "event_parms",
                "expected_date"};
    }
}
