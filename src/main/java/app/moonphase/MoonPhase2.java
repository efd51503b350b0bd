/*
 * Finds the new or full moon nearest to a reference phase, in the requested direction. It queries
 * the phase database first and falls back to MoonPhase.timeOfPhase when the context is null,
 * loading fails, the database cannot be opened or no row matches. As side effects it may set the
 * shared MoonPhase.referenceNewMoon and refine reference.synodicMonth. Only fallback results are
 * rounded to the minute.
 */
package app.moonphase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.alrovik.moon.android.R;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import app.bitmap.MiscUtils;

/**
 * A MoonPhase2 is the nearest timeMillis, in the given direction, at which the moon is at 0 or 1/2 of its synodic cycle.
 */
public class MoonPhase2 {
    private long timeMillis;
    private float phaseValue;

    /**
     * Create MoonPhase from a given date. Uses SQL query, falling back to a floating-point approximation.
     * @param context Application context
     */
    public MoonPhase2(Context context, MoonPhase reference, int direction) {
        // Try to get the MoonPhase from the database. If that fails, compute it from floats.
        SQLiteDatabase db = null;
        // A null context skips the database and goes straight to the fallback.
        boolean success = context != null;
        if (success)
            success = MoonPhase.ensurePhasesLoaded(context, reference.timeMillis);
        if (success) {
            // The nearest day should be in the database
            MoonPhase.PhaseDbHelper dbHelper = new MoonPhase.PhaseDbHelper(context);
            try {
                db = dbHelper.getReadableDatabase();
            } catch (Exception e) {
                // When opening fails, the database file is deleted and reloaded, and opening is
                // retried once before giving up.
                File file = new File(context.getApplicationInfo().dataDir + "/databases/astrocalc.db");
                if (file.delete())
                    MoonPhase.ensurePhasesLoaded(context, reference.timeMillis);
                try {
                    db = dbHelper.getReadableDatabase();
                } catch (Exception ee) {
                    success = false;
                }
            }
        }
        // use SQL to get nearest phase

        if (success) {
            try {
                String inequality;
                String query;
                String isoDateTime = null;
                try {
                    // Rows are compared as timestamp strings in UTC, so the reference must be
                    // printed in the same format.
                    isoDateTime = MoonPhase.timestampFormat.print(new DateTime(reference.timeMillis, DateTimeZone.UTC));
                } catch (Exception e) {
                    success = false;
                }

                if (success) {
                    // The inequality is strict, so an event at exactly the reference time is
                    // excluded. The sort order plus limit 1 picks the closest event in the chosen
                    // direction.
                    if (direction < 0)
                        inequality = "(phase in ('new', 'full')) " +
                                "  and (occurs_at < '" + isoDateTime + "') " +
                                "order by occurs_at desc";
                    else
                        inequality = "(phase in ('new', 'full')) " +
                                "  and (occurs_at > '" + isoDateTime + "') " +
                                "order by occurs_at asc";

                    query = "select occurs_at, phase " +
                            "from moon_phase " +
                            "where " + inequality;

                    query += " limit 1";
                    Cursor cursor = db.rawQuery(query, null);
                    try {
                        if (cursor.moveToFirst()) {
                            try {
                                timeMillis = MoonPhase.timestampFormat.parseMillis(cursor.getString(0));

                                // Any phase other than "new" is read as full, which is safe
                                // because the query admits only these two values.
                                if ("new".equals(cursor.getString(1))) {
                                    phaseValue = 0;
                                } else {
                                    phaseValue = 0.5f;
                                }
                            } catch (Exception e) {
                                success = false;
                            }
                        } else {
                            success = false;
                        }
                    } catch (SQLiteException e) {
                        success = false;
                    } finally {
                        cursor.close();
                    }
                }
            } finally {
                // db is always set here, because success would otherwise have been cleared.
                db.close();
            }
        }
        // The next target is the opposite event from the current half of the cycle. When that
        // event is under a minute away, the one after it is chosen and millis is nudged by a
        // minute. Example: phase 0.49999 and a synodic month of about 2.55e9 ms leave 25,500 ms to
        // full moon, so a forward search targets new moon starting 60 s later.
        if (!success){
            long millis = reference.timeMillis;
            if (reference.phase < 0.5) {

                if (direction >= 0) {
                    if ((0.5 - reference.phase) * reference.synodicMonth < 60 * 1000) {
                        phaseValue = 0f;
                        millis += 60 * 1000;
                    } else {
                        phaseValue = 0.5f;
                    }
                } else {
                    if (reference.phase * reference.synodicMonth < 60 * 1000) {
                        phaseValue = 0.5f;
                        millis -= 60 * 1000;
                    } else {
                        phaseValue = 0f;
                    }
                }
            } else {
                if (direction >= 0) {
                    if ((1 - reference.phase) * reference.synodicMonth < 60 * 1000) {
                        phaseValue = 0.5f;
                        millis += 60 * 1000;
                    } else {
                        phaseValue = 0f;
                    }
                } else {
                    if ((reference.phase - 0.5) * reference.synodicMonth < 60 * 1000) {
                        phaseValue = 0f;
                        millis -= 60 * 1000;
                    } else {
                        phaseValue = 0.5f;
                    }
                }
            }
            timeMillis = MoonPhase.timeOfPhase(phaseValue, millis);
        }
        // The result is stored as the reference new moon when the search runs backward from the
        // first half, or forward from the second half.
        if (reference.phase < 0.5) {
            if (direction < 0)
                MoonPhase.referenceNewMoon = timeMillis;
        } else {
            if (direction >= 0)
                MoonPhase.referenceNewMoon = timeMillis;
        }

        // Refine the synodic month estimate from the phase found
        long distance = Math.abs(reference.timeMillis - timeMillis);
        // Runs only when the event is between 3 and 11 days away. The elapsed time is divided by
        // the fraction of the cycle it covers. Example: phase 0.25 and a new moon found
        // 639,360,000 ms earlier give 2,557,440,000 ms, about 29.6 days.
        if (distance > 259200000L && distance < 950400000L) {
            if (reference.phase < 0.5) {
                if (direction < 0)
                    reference.synodicMonth =
                            (long) ((reference.timeMillis - timeMillis) / reference.phase);
                else
                    reference.synodicMonth =
                            (long) ((timeMillis - reference.timeMillis) / (0.5 - reference.phase));
            } else {
                if (direction >= 0)
                    reference.synodicMonth =
                            (long) ((timeMillis - reference.timeMillis) / (1 - reference.phase));
                else
                    reference.synodicMonth =
                            (long) ((reference.timeMillis - timeMillis) / (reference.phase - 0.5));
            }
        }

        if (!success)
            // Round to the minute
            timeMillis = MiscUtils.roundToUnit(timeMillis, 60L);

    }

    /**
     * Maps a phase to quarters: 0 → 0, 0.5 → 2, and 0.9 rounds to 4.
     */
    public static int phaseIndex(float phaseValue) {
        return Math.round(phaseValue * 4);
    }

    public int getPhaseLabelRes() {
        return (phaseValue == 0 ? R.string.new_moon : R.string.full_moon);
    }

    public float getPhase() {
        return phaseValue;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    /**
     * Equality depends only on hashCode, the quarter index.
     */
    public boolean equals(Object o) {
        return (this == o) || ((o instanceof MoonPhase2) && (this.hashCode() == o.hashCode()));
    }

    public int hashCode() {
        return MoonPhase2.phaseIndex(MoonPhase.phaseFromTime(timeMillis, phaseValue));
    }

    public String toString() {
        return ((phaseValue == 0f) ? "New moon" : "Full moon")
                + String.format(" at %tc", timeMillis);
    }
}
