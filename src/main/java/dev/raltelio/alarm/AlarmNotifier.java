package dev.raltelio.alarm;

import java.util.Collection;

/**
 * Shows alarms to the user. The application supplies one through getAlarmNotifier.
 */
public abstract class AlarmNotifier {
    private boolean silent;

    public abstract void sendAlert(Alarm alarm, boolean setToTest);

    public abstract void scheduleSnooze(Alarm alarm, long time);

    public abstract void handleStaleAlarm(Alarm alarm, long time);

    /**
     * Withdraws what is shown for the alarm with this row id.
     */
    public abstract void handleAction(int id);

    public abstract void scheduleAll(Collection<Alarm> alarms);

    public boolean isSilent() {
        return silent;
    }

    /**
     * Silent while some alarm lacks the location permission it needs.
     */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }
}
