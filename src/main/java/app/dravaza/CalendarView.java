/*
 * Draws a swipeable month grid in which each day cell shows a moon thumbnail and cell backgrounds
 * and badges mark days with moon events. The outer view keeps a current month and hidden previous
 * and next months stacked in one frame. It slides between them on a fling, a key selection or a
 * date change, and folds a fast burst of swipes into one direct jump through a delayed handler
 * message. Each month lays out its cells once its size is known, then starts one background task
 * per cell. The tasks share a static thumbnail cache, a static base disc bitmap guarded by one
 * lock, and static draw flags built from preferences. When every visible cell has loaded, the
 * neighbouring months are built ahead of time.
 */
package app.dravaza;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrovik.moon.android.R;

import app.bitmap.MiscUtils;
import app.moon.MoonGraphics;
import app.moonphase.MoonPhase;
import screen.ScreenMetrics;
import app.time.TimeFormatter;

import dev.raltelio.BaseApplication;
import dev.raltelio.geo.DeviceLocation;
import dev.raltelio.geo.LocationUtils;
import dev.raltelio.geo.NamedPlace;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTimeZone;

/**
 * {@link CalendarView}: month calendar showing the moon for each day
 * and marking days with notable moon events.
 */
public class CalendarView extends RelativeLayout
                          implements LocationUtils.OnPlaceListener,
                                     SharedPreferences.OnSharedPreferenceChangeListener {

    /** Gets swipe events. */
    private GestureDetector gestureDetector;
    /**
     * Turns flings into month changes and single taps into date selection; day cells feed it their
     * touch events through onDayTouch.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener;
    /**
     * Must be non-null before any fling, tap, key selection or month change, because those paths
     * call it without checking.
     */
    public HandheldApp.ActivityHost callbacks = null;              /* caller's callbacks */
    private ScreenMetrics screenMetrics;
    private SharedPreferences prefs;
    /**
     * Place used to compute every day's moon phase; onPlaceUpdated replaces it with a copy, and
     * background day tasks read it.
     */
    private NamedPlace location;
    /* Jumps straight to the final month after rapid swipes */
    private Handler handler;
    /**
     * Frame that holds the current, outgoing and spare month views stacked on top of each other;
     * only the current one is visible when idle.
     */
    FrameLayout monthContainer;
    /**
     * currentMonth is on screen, outgoingMonth is sliding out during an animation, and prevMonth
     * and nextMonth are prebuilt, invisible neighbours that changeMonth reuses to skip a fresh
     * layout.
     */
    private Month currentMonth, outgoingMonth, nextMonth, prevMonth;
    /**
     * A time of 0 means no date is selected; the constructor sets it so, and setDate replaces it.
     */
    private Calendar selectedCalendar;

    /**
     * Drops to 1 permanently once the executor rejects a task, after which every cell uses
     * AsyncTask's default execute().
     */
    private int processorCount;                   /* Hint: Number of cores, if known */
    /**
     * Sign of the swipe whose animation is still running, or 0 when no animation is pending.
     */
    private int pendingShift = 0;                 /* Pending swipe direction */
    /**
     * Counts month changes until an animation ends; once it passes animationThreshold, changeMonth
     * stops animating and schedules a jump.
     */
    private int pendingSteps = 0;                 /* Swipes since last reset */
    private int animationThreshold;               /* Number of animations to try */
    /**
     * Tag (day time in milliseconds) of the cell last touched or key-pressed; read by
     * onSingleTapUp and by the key release check.
     */
    private long pressedDay = 0;

    /**
     * Base disc shared by every month, built at cellSize by computeMoonRadius when null; drawGrid
     * sets it to null under bitmapLock to force a rebuild.
     */
    private static volatile Bitmap moonBitmap = null;
    /**
     * Starts at -1 so the first drawGrid always sees a change. The low part holds the surface
     * mode's char code; 0x200 is added when cal_display is "moon", 0x400 for horizontal inversion
     * and 0x800 for vertical inversion.
     */
    private static int drawFlags = -1;

    private final static BaseApplication.LoggingConfig debugFlags = HandheldApp.debugLog;

    /**
     * 24 × 60 × 60 × 1000 milliseconds; every grid step and range offset in this class is a
     * multiple of it.
     */
    private static final long DAY_MILLIS = 86400000L;

    /* Cache of rendered day thumbnails, indexed by day of the lunar cycle. */
    private static Bitmap[] dayBitmaps = new Bitmap[31];
    /**
     * Guards building moonBitmap and writing rendered icons into dayBitmaps from concurrent day
     * tasks.
     */
    private static final Object bitmapLock = new Object();
    /**
     * Layout ids indexed by grid row (0–5) and column (0–6); drawGrid, initGrid and findDayView
     * turn a row and column into a cell view through them.
     */
    public final static int weekRowIds[] = { R.id.week_0, R.id.week_1, R.id.week_2,
                                             R.id.week_3, R.id.week_4, R.id.week_5 },
        dayCellIds[] = { R.id.day_0, R.id.day_1, R.id.day_2,
                         R.id.day_3, R.id.day_4, R.id.day_5, R.id.day_6 };

    /* Thread pool for concurrent rendering of the daily thumbnails in the month grid. */
    private final static int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * For example, 8 processors give min(7, 4) = 4 and 2 processors give max(2, min(1, 4)) = 2, so
     * the core size stays between 2 and 4.
     */
    private final static int corePoolSize = Math.max(2, Math.min(cpuCount - 1, 4));
    /**
     * For example, 8 processors allow 17 threads.
     */
    private final static int maximumPoolSize = cpuCount * 2 + 1;
    private final static int KEEP_ALIVE = 30;  /* Keep-alive for idle threads */
    /**
     * Gives each pool thread a distinct numbered name, counting up from 1.
     */
    private final static ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #"
                + threadNumber.getAndIncrement());
        }
    };
    /**
     * Holds at most 256 waiting tasks; when it is full and all threads are busy, submission throws
     * RejectedExecutionException, which drawGrid catches.
     */
    private final static BlockingQueue workQueue
        = new LinkedBlockingQueue<Runnable>(256);
    /**
     * The constructor overwrites this static with AsyncTask.THREAD_POOL_EXECUTOR, or null if that
     * is not a ThreadPoolExecutor, for every instance.
     */
    private static ThreadPoolExecutor executor =
        new ThreadPoolExecutor(corePoolSize,
                               maximumPoolSize,
                               KEEP_ALIVE, TimeUnit.SECONDS,
                               workQueue,
                               threadFactory);
    static {
        // Lets even core threads end after KEEP_ALIVE seconds idle, so an unused pool holds no
        // threads.
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Both arguments are the same calendar, giving the full month name and year in the default
     * locale; MiscUtils.capitalize then adjusts the text before it becomes the title.
     */
    public static String formatMonthName (Calendar cal) {
        String mNameMsg = String.format("%tB %tY", cal, cal);
        mNameMsg = MiscUtils.capitalize(mNameMsg);
        if (debugFlags.enabled) Log.d("CalendarView", "setMonthName: " + mNameMsg);
        return mNameMsg;
    }

    /**
     * {@link Month}: a calendar month.
     */
    private class Month extends RelativeLayout {
        /**
         * Any time inside the month, not necessarily its first day; its hour and minute are also
         * reused by DayLoadTask for days that have no event.
         */
        private Calendar monthCalendar;                     /* Represents a month */
        /**
         * Midnight of the first grid cell, which may fall in the previous month; loadEvents and
         * findDayView measure from it, and it is volatile because background tasks read it.
         */
        private volatile Calendar gridCalendar = Calendar.getInstance();
        /**
         * After drawGrid it holds the last second (23:59:59) of the final displayed day.
         */
        private Calendar endCalendar = Calendar.getInstance();
        /**
         * Number of visible week rows, between 4 and 6, set by drawGrid from the first weekday and
         * the month length.
         */
        private float rowCount = 6;
        private LinearLayout content;             /* Contents of current month */
        private Resources resources;

        private volatile MoonGraphics moonRenderer;
        private Rect textBounds = new Rect();

        /**
         * cellSize is the edge of the square moon image in pixels; when it is 0, day tasks return
         * at once.
         */
        private int cellWidth = 0, cellHeight = 0;  /* Drawing parameters */
        private int cellSize = 1;
        /**
         * Date key of the day the month was constructed; it does not change afterwards.
         */
        private int todayKey;

        /**
         * One of the MODE_ constants, chosen in drawGrid from the cell aspect ratio and used by
         * initGrid to place the label.
         */
        private int layoutMode = 0;                 /* Parameters for two-corner layout */
        /**
         * labelOffset = 0 means not yet computed; initGrid computes it once and keeps it.
         */
        private int dayMargin, labelOffset;
        /**
         * Built from the first cell in initGrid and then set on every cell, so all cells share
         * these two instances.
         */
        private RelativeLayout.LayoutParams labelParams, imageParams;
        /**
         * Set on detach or when the base bitmap cannot be created; once true, the cell loop and
         * all tasks of this month stop, and nothing here resets it.
         */
        private boolean gridAborted = false;
        /**
         * When true, drawGrid clears cell images and the thumbnail cache; markMonthsDirty sets it
         * and drawGrid clears it at the end.
         */
        private boolean needsRedraw = false;

        private int textColor, dimTextColor;          /* Colors and styles for monthly calendar */
        /**
         * Non-null only when the red_filter preference is on; it is multiplied over every
         * thumbnail.
         */
        private Integer tintColor = null;             /* Red dim light filter */
        /**
         * Cell for today, found only while this month is current; selectDay leaves its background
         * alone.
         */
        private View todayView;                     /* Today's date on current month */
        /**
         * Date key to event time; null until loadEvents succeeds once.
         */
        private volatile HashMap eventsByDay;

        /**
         * Convenience: Does this date have a notable moon event?
         */
        private boolean hasEvent (Long dayMillis) {
            if (eventsByDay == null || eventsByDay.size() == 0) {
                return false;
            }
            return eventsByDay.containsValue(dayMillis);
        }

        /**
         * Record the day the user touches and pass the touch on to the
         * gesture detector; otherwise show the pressed state.
         */
        private boolean onDayTouch (View v, MotionEvent event) {
            // Returns true unless unboxing a null tag throws; in that case the cell does not take
            // the touch.
            try {
                CalendarView.this.pressedDay = (Long) v.getTag();
                // When the detector takes the event as a fling or tap, the pressed state is left
                // as it is. Otherwise ACTION_DOWN shows the press and every other action clears
                // it.
                if (!gestureDetector.onTouchEvent(event) /* consume swipe */){
                    if (event.getAction() != MotionEvent.ACTION_DOWN) {
                        v.setPressed(false);
                    } else {
                        v.setPressed(true);
                    }
                }
                return true;                                /* Handled */
            } catch (NullPointerException ne) {
                ne.printStackTrace();
                return false;
            }
        }

        /**
         * Handle the D-pad center key on a day cell: a press followed by a
         * release on the same day selects that day.
         */
        private boolean onDayKey (View v, int keyCode, KeyEvent event) {
            // Only the D-pad center key is handled; other keys return false so default key
            // handling still runs.
            long dayMillis;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    dayMillis = (Long) v.getTag();
                    switch (event.getAction()) {
                        case KeyEvent.ACTION_DOWN:
                            CalendarView.this.pressedDay = dayMillis;
                            v.setPressed(true);
                            break;
                        case KeyEvent.ACTION_UP:
                            v.setPressed(false);
                            // Selects only when the release lands on the cell that got the press;
                            // a release on a different cell just clears its pressed look.
                            if (CalendarView.this.pressedDay == dayMillis) {
                                setDate(dayMillis);
                                callbacks.setTimestamp(CalendarView.this.pressedDay);
                            }
                    }
                    return true;                    /* Handled */
            }
            return false;                             /* Not handled */
        }

        /**
         * Reload renderer preferences and redraw the grid.
         */
        private void refreshGrid () {
            // Reloads first so a change in surface mode reaches drawGrid's flag check.
            moonRenderer.loadPreferences();
            drawGrid();
        }

        /**
         * Mark this date as selected or otherwise.
         */
        private void selectDay (long dayMillis, boolean selected) {
            if (debugFlags.enabled) Log.v("CalendarView", "selectDay "
                + dayMillis + ": " + selected);
            // Cells start tagged with their grid time, but onProgressUpdate may retag them with an
            // event or adjusted time. When the tag lookup misses, findDayView finds the cell from
            // its row and column instead.
            View dayView = findViewWithTag(dayMillis);
            if (dayView == null) dayView = findDayView(dayMillis);
            if (dayView != null) {
                dayView.setSelected(selected);
                if (dayView != todayView) updateDayBackground(dayView);
            }
        }

        /**
         * Pick the day cell background from its today, event and selected state.
         */
        private void updateDayBackground (View dayView) {
            // Today outranks events and events outrank plain days; within the event and plain
            // cases the selected state picks the variant. A cell whose tag is still null keeps its
            // current background.
            Long dayMillis = (Long) dayView.getTag();
            if (dayMillis == null) return;
            dayView.setBackgroundResource(
                TimeFormatter.dateKeyFromMillis(dayMillis) == todayKey ?
                    R.drawable.calendar_day_today :
                    (hasEvent(dayMillis)
                        ? (dayView.isSelected()
                            ? R.drawable.calendar_day_phase_selected
                            : R.drawable.calendar_day_phase)
                        : (dayView.isSelected()
                            ? R.drawable.calendar_day_selected
                            : R.drawable.calendar_day_normal)));
        }

        /**
         * True if the monthly calendar displays sparkle decals.
         */
        private boolean isDecalEnabled () {
            // The bit is added by drawGrid when cal_display is "moon" and removed by
            // computeMoonRadius when no decal layer can be loaded.
            return ((drawFlags & 0x200) > 0);
        }

        private static final int MODE_VERTICAL = 1;
        private static final int MODE_HORIZONTAL = 2;
        private static final int MODE_CENTERED = 3;

        /**
         * Draws a monthly calendar grid with the given screen dimensions.
         */
        private void drawGrid () {
            // Works out the first grid cell, the row count and the cell sizes, then tags, labels
            // and colours all 42 possible cells, hiding unused rows, and starts one thumbnail task
            // per visible cell. For example, a 31-day month whose first day has DAY_OF_WEEK 4
            // under a Sunday-first locale gives firstDow = 3 and ceil(34 / 7) = 5 rows.
            int endCell;
            int thisMonth = 0;
            int[] monthDays = new int[3];
            final int height = content.getHeight();
            final int width = content.getWidth();

            // Until the content is at least half the screen in one dimension the sizes are not
            // final, so it returns; the global layout listener calls it again once layout is done.
            if (width < screenMetrics.getWidth() / 2
                    && height < screenMetrics.getHeight() / 2) { /* Dimensions not ready yet */
                return;
            }
            if (debugFlags.enabled) {
                Log.d("CalendarView", "Month.drawGrid " + width + "x" + height);
            }

            /* Initialize drawing parameters */
            Calendar monthCal = Calendar.getInstance();
            monthCal.setTimeInMillis(monthCalendar.getTimeInMillis());
            monthCal.set(Calendar.DAY_OF_MONTH, 1);
            // For example, a Monday-first locale (first day 2) and a month starting on Sunday (1)
            // give -1, which becomes 6 below.
            int firstDow = monthCal.get(Calendar.DAY_OF_WEEK) - monthCal.getFirstDayOfWeek();
            if (firstDow < 0) firstDow += 7;
            rowCount = (float) Math.ceil((double)
                (firstDow + monthCal.getActualMaximum(Calendar.DAY_OF_MONTH)) / 7);
            final long millis = monthCal.getTimeInMillis();
            // Keeps monthCalendar's time of day, so each cell tag carries that hour and minute
            // rather than midnight.
            long startDay = millis - (long) firstDow * DAY_MILLIS;

            // Day of month of the first cell. If it is above 1, the grid opens in the previous
            // month, so endCell starts at 0. endCell indexes monthDays (0 previous, 1 current, 2
            // next), and the value 1 also marks the current month's cells.
            int startDate = Integer.parseInt(String.format(Locale.US, "%te", startDay));
            if (startDate > 1) {
                endCell = 0;
            } else {
                endCell = 1;
            }

            // From the 15th, going back 30 days always lands in the previous month, and then going
            // forward 60 days lands in the next month, whatever their lengths.
            monthCal.set(Calendar.DAY_OF_MONTH, 15);
            monthDays[1] = monthCal.getActualMaximum(Calendar.DAY_OF_MONTH);
            monthCal.setTimeInMillis(monthCal.getTimeInMillis() - 30 * DAY_MILLIS);
            monthDays[0] = monthCal.getActualMaximum(Calendar.DAY_OF_MONTH);
            monthCal.setTimeInMillis(monthCal.getTimeInMillis() + 60 * DAY_MILLIS);
            monthDays[2] = monthCal.getActualMaximum(Calendar.DAY_OF_MONTH);

            /* Calibrate month grid */
            Paint textPaint = new Paint();
            TextView templateView = (TextView) findViewById(R.id.day_label);
            textPaint.setTextSize(templateView.getTextSize());
            // Measures a two-digit label so the centered layout can leave room for it.
            textPaint.getTextBounds("00", 0, 2, textBounds);
            cellWidth = (int) (width / 7f);
            cellHeight = (int) ((float) height / rowCount);

            /* Set the layout across two corners if one dimension significantly exceeds the other. */
            float ratio = (float) cellHeight / cellWidth;
            dayMargin = resources.getDimensionPixelOffset(R.dimen.day_margin);
            if (ratio > 1.1f) {
                layoutMode = MODE_VERTICAL;
                // Very tall cells, more than twice their width, get half the margin.
                if (ratio > 2.0f) dayMargin /= 2;
                cellSize = cellWidth - dayMargin * 2;
            } else if ((1.0f / ratio) < 1.1f) {
                layoutMode = MODE_CENTERED;
                // The image leaves room for the label's larger measured dimension.
                cellSize = Math.min(cellWidth, cellHeight)
                    - Math.max(textBounds.width(), textBounds.height());
            } else {
                layoutMode = MODE_HORIZONTAL;
                cellSize = cellHeight - dayMargin * 2;
            }

            /* Check for changes to view preferences */
            moonRenderer.loadPreferences();
            // Combines the surface mode and the display preferences into one number; any
            // difference from the static drawFlags marks the grid for a full redraw.
            char mode = moonRenderer.getSurfaceMode();
            int currentFlags = mode;
            if ("moon".equals(prefs.getString("cal_display",
                    resources.getString(R.string.pref_cal_display_default)))) {
                currentFlags += 512;
            }
            if (prefs.getBoolean("view_invert_h", false)) {
                currentFlags += 1024;
            }
            if (prefs.getBoolean("view_invert_v", false)) {
                currentFlags += 2048;
            }
            if (currentFlags != drawFlags) {
                drawFlags = currentFlags;
                needsRedraw = true;
            }
            // Needs cellSize, layoutMode and textBounds from the steps above, so it must stay
            // after them.
            initGrid();

            /* Clear image cache if moon canvas size has changed */
            needsRedraw |= (dayBitmaps[0] != null
                && (dayBitmaps[0].getWidth() < cellSize));
            if (needsRedraw) {
                dayBitmaps = new Bitmap[31];
                synchronized (bitmapLock) {
                    moonBitmap = null;
                }
            }

            /* Calendrical setup */
            gridCalendar.setTimeInMillis(startDay);
            gridCalendar.set(Calendar.HOUR_OF_DAY, 0);        /* Start with 00:00:00 */
            gridCalendar.set(Calendar.MINUTE, 0);
            gridCalendar.set(Calendar.SECOND, 0);
            int selectedKey = TimeFormatter.dateKeyFromCalendar(selectedCalendar);

            // Walks all six rows so that rows left over from a longer month are hidden.
            for (int weekRow = 0; weekRow < 6; weekRow++) {
                final LinearLayout currentWeek =
                    (LinearLayout) content.findViewById(weekRowIds[weekRow]);
                if (weekRow >= rowCount) {
                    currentWeek.setVisibility(View.GONE);
                } else {                            /* Set size for drawing dates */
                    currentWeek.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams rowParams = currentWeek.getLayoutParams();
                    rowParams.width = width;
                    rowParams.height = cellHeight;

                    // Stops starting new cells once the month is detached or the base bitmap
                    // failed.
                    for (int day = 0; day < 7 && !gridAborted; day++) {
                        RelativeLayout currentDate =
                            (RelativeLayout) currentWeek.findViewById(dayCellIds[day]);
                        ViewGroup.LayoutParams dayParams = currentDate.getLayoutParams();
                        dayParams.width = cellWidth;
                        dayParams.height = cellHeight;

                        monthCal.setTimeInMillis(startDay);
                        int dateKey = TimeFormatter.dateKeyFromCalendar(monthCal);
                        // The tag is the cell's identity for touch, key, selection and
                        // findViewWithTag lookups.
                        currentDate.setTag(startDay);
                        currentDate.setSelected(dateKey == selectedKey);
                        // Clears the old image so a stale thumbnail is not shown while the new one
                        // renders.
                        if (needsRedraw) {
                            ImageView moonImage =
                                (ImageView) currentDate.findViewById(R.id.day_image);
                            moonImage.setImageBitmap(null);
                        }

                        TextView dateText = (TextView) currentDate.findViewById(R.id.day_label);
                        dateText.setText(String.format(Locale.getDefault(), "%2d", startDate));
                        // Today is highlighted only in the month that is current while drawing; a
                        // spare month drawn off screen shows today as a normal date.
                        if (this == currentMonth && dateKey == todayKey) {
                            todayView = currentDate;
                            dateText.setTextColor(0xFF000000);
                            currentDate.setContentDescription(
                                resources.getString(R.string.today));
                        } else if (endCell == 1) {         /* In the block for current month */
                            dateText.setTextColor(textColor);
                        } else {
                            dateText.setTextColor(dimTextColor);
                        }

                        /* Draw day of month thumbnail */
                        Long dayMillis = (Long) currentDate.getTag();
                        // Uses the pool on devices with two or more processors. A rejection
                        // switches processorCount to 1, so this cell and every later one fall
                        // through to AsyncTask's default execute().
                        if (CalendarView.this.processorCount >= 2) {
                            try {
                                DayLoadTask dayGridWorker = new DayLoadTask(dayMillis);
                                dayGridWorker.executeOnExecutor(executor, currentDate);
                            } catch (RejectedExecutionException re) {
                                CalendarView.this.processorCount = 1;
                            }
                        }
                        if (CalendarView.this.processorCount < 2) {
                            new DayLoadTask(dayMillis).execute(currentDate);
                        }

                        // For example, with a 30-day previous month the cell after day 30 gets 31
                        // > 30, so endCell moves to 1 and the label restarts at 1, which switches
                        // the text to the bright colour.
                        startDay += DAY_MILLIS;
                        startDate++;
                        if (startDate > monthDays[endCell]) {
                            ++endCell;
                            startDate = 1;
                        }

                    }
                }
            }
            // startDay is now past the last cell; hour -1 rolls back to 23:00 of the day before,
            // and the minutes and seconds make it 23:59:59 of the last displayed day.
            endCalendar.setTimeInMillis(startDay);
            endCalendar.set(Calendar.HOUR_OF_DAY, -1);
            endCalendar.set(Calendar.MINUTE, 59);
            endCalendar.set(Calendar.SECOND, 59);
            needsRedraw = false;
            if (debugFlags.enabled) Log.d("CalendarView", "done with drawGrid");
        }

        /**
         * Load mosaic image and compute moon radius.
         */
        private float computeMoonRadius () {
            // Runs inside bitmapLock from loadDay. With a cached disc the radius is half its
            // width; otherwise it is ceil(cellSize / 2), for example 38 for a 75 px cell, and the
            // disc is built now. A size that createBitmap refuses aborts the grid and returns 0.
            float sr;
            if (moonBitmap != null) {
                sr = moonBitmap.getWidth() / 2f;
            } else {
                sr = (float) Math.ceil((float) cellSize / 2f);
                /* Reclaim memory recovered after resizing images */
                System.gc();

                moonRenderer.loadPreferences();
                Paint layerPaint = new Paint();
                layerPaint.setXfermode(
                    new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                try {
                    moonBitmap = Bitmap.createBitmap(cellSize,
                        cellSize, Bitmap.Config.ARGB_4444);
                } catch (IllegalArgumentException ie) {
                    gridAborted = true;
                    return 0.0f;
                }
                Canvas tempCanvas = new Canvas(moonBitmap);
                if (isDecalEnabled()) {
                    // If no decal loads in surface mode 'm', the renderer is switched to 'h' and
                    // the load is tried again.
                    Bitmap decal = moonRenderer.loadLayer(MoonGraphics.Layer.DECAL, 's', cellSize);
                    if (decal == null && moonRenderer.getSurfaceMode() == 'm') {
                        moonRenderer.setSurfaceMode('h');
                        decal = moonRenderer.loadLayer(MoonGraphics.Layer.DECAL, 's', cellSize);
                    }
                    if (decal == null) {
                        // Clearing the static bit makes the plain disc below be drawn instead, and
                        // every later call in any month sees decals as off.
                        drawFlags &= ~0x200;
                    } else {
                        // Scales the decal so its height fills the cell; the bitmap is recycled
                        // once it has been drawn onto the disc.
                        final float decalScale = (float) cellSize / decal.getHeight();
                        tempCanvas.scale(decalScale, decalScale);
                        layerPaint.setFlags(Paint.FILTER_BITMAP_FLAG);
                        tempCanvas.drawBitmap(decal, 0, 0, layerPaint);
                        decal.recycle();
                    }
                }

                // Plain filled circle, drawn when decals are off or the decal could not load;
                // surface mode 'c' gets its own colour.
                if (!isDecalEnabled()) {
                    if (moonRenderer.getSurfaceMode() == 'c') {
                        layerPaint.setColor(
                        Color.parseColor("#ffd245"));
                    } else {
                        layerPaint.setColor(
                            Color.rgb(200, 200, 200));
                    }
                    layerPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
                    tempCanvas.drawOval(new RectF(0, 0,
                        cellSize, cellSize), layerPaint);
                }
            }
            return sr;
        }

        /**
         * Retrieve events for the displayed date range.
         */
        private boolean loadEvents (Context context) {
            // Synchronised on the month so that concurrent day tasks load events only once. The
            // range runs from one day before the grid start to 42 days after it, covering all six
            // weeks. On failure the map stays null so a later task can retry.
            synchronized (this) {
                if (eventsByDay != null) return true;
                try {
                    SparseArray events = MoonPhase.findPhaseTimes(context,
                        gridCalendar.getTimeInMillis() - DAY_MILLIS,
                        gridCalendar.getTimeInMillis() + 42 * DAY_MILLIS,
                        DateTimeZone.getDefault(), 7);
                    // The SparseArray's int keys become Integer keys, which loadDay's get(dayKey)
                    // matches after autoboxing.
                    eventsByDay = new HashMap(events.size());
                    for (int i = 0; i < events.size(); i++) {
                        eventsByDay.put(events.keyAt(i), (Long) events.valueAt(i));
                    }
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        }

        /**
         * Convenience: Find view for timestamp.
         */
        private View findDayView (long dayMillis) {
            // For example, an offset of 9 days gives row 1, column 2. Times before the grid return
            // null, and a row past 5 throws ArrayIndexOutOfBoundsException, which is caught.
            final long offset = dayMillis - gridCalendar.getTimeInMillis();
            if (offset < 0) return null;
            final int weekRow = (int) (offset / (7 * DAY_MILLIS));
            final int dayOfWeek = (int) (offset / DAY_MILLIS) % 7;
            View dayView;

            try {
                dayView = content.findViewById(weekRowIds[weekRow]);
                return dayView.findViewById(dayCellIds[dayOfWeek]);
            } catch (IndexOutOfBoundsException pe) {
                return null;
            }
        }

        /**
         *
         * @return timestamp of calendar month
         */
        private long monthStartMillis(){
          // Returns the time given to the constructor, which is not always the first of the month;
          // it is 0 only if the month was built with 0.
          return monthCalendar.getTimeInMillis();
        }


        /**
         * Render this calendar month object as a String.
         */
        @Override
        public String toString () {
            // Same pattern as formatMonthName but without capitalisation, so log text can differ
            // from the title.
            return String.format("%tB %tY", monthCalendar, monthCalendar);
        }

        /**
         * Attach listeners and lay out the image and label of each day cell.
         */
        private void initGrid () {
            // Runs on every drawGrid. The touch and key listeners are attached again each time,
            // while the image and label params are derived only on the first pass, from that
            // pass's cellSize and layoutMode.
            if (debugFlags.enabled) {
                Log.d("CalendarView", "Month.initGrid, diameter = " + cellSize);
            }
            for (int weekRow = 0; weekRow < 6; weekRow++) {
                final LinearLayout currentWeek
                    = (LinearLayout) findViewById(weekRowIds[weekRow]);
                for (int day = 0; day < 7; day++) {
                    RelativeLayout currentDate
                        = (RelativeLayout) currentWeek.findViewById(dayCellIds[day]);
                    currentDate.setOnTouchListener((v, event) -> onDayTouch(v, event));
                    currentDate.setOnKeyListener((v, KEYCODE, event) -> onDayKey(v, KEYCODE, event));

                    /* Initialize image overlay */
                    ImageView moonImage
                        = (ImageView) currentDate.findViewById(R.id.day_image);
                    if (imageParams != null) {
                        moonImage.setLayoutParams(imageParams);
                    } else {
                        imageParams = (RelativeLayout.LayoutParams) moonImage.getLayoutParams();
                        // Square image of cellSize pixels.
                        imageParams.width = imageParams.height = cellSize;
                    }

                    /* Initialize day of month label */
                    TextView dateText = (TextView) currentDate.findViewById(R.id.day_label);
                    if (labelParams != null) {
                        dateText.setLayoutParams(labelParams);
                    } else {
                        labelParams = (RelativeLayout.LayoutParams) dateText.getLayoutParams();
                        if (layoutMode == MODE_VERTICAL) {
                            if (labelOffset == 0) {
                                // Half the spare height, minus the margin, is room for the label
                                // above the image. For example, 180 − 100 gives 40 − 8 = 32. If
                                // that is less than 1.3 text heights, it is reduced by half a text
                                // height, which may leave it at or below zero.
                                labelOffset = (cellHeight - cellWidth) / 2 - dayMargin;
                                float textHeight = (float) textBounds.height() * 1.3f;
                                if (labelOffset < textHeight) {
                                    labelOffset = (int) (labelOffset - textHeight / 2f);
                                }
                            }
                            // With room, the image is pushed down by the offset and the label sits
                            // above it at the right; without room, the label goes to the top-right
                            // corner.
                            if (labelOffset > 0) {
                                imageParams.bottomMargin = labelOffset;
                                labelParams.addRule(RelativeLayout.ABOVE, R.id.day_image);
                                labelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            } else {
                                labelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            }
                        } else if (layoutMode == MODE_HORIZONTAL) {
                            if (labelOffset == 0) {
                                // Same rule across the width: half the spare width minus the
                                // margin, reduced by half the text width when it is smaller than
                                // that width.
                                labelOffset = (cellWidth - cellHeight) / 2 - dayMargin;
                                float textWidth = (float) textBounds.width();
                                if (labelOffset < textWidth) {
                                    labelOffset = (int) (labelOffset - textWidth / 2f);
                                }
                            }
                            if (labelOffset > 0) {
                                imageParams.leftMargin = labelOffset;
                                labelParams.addRule(RelativeLayout.RIGHT_OF, R.id.day_image);
                                labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            } else {
                                labelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            }
                        } else {
                            // Centered cells always put the label in the top-right corner.
                            labelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        }
                    }
                }
            }
        }

        /**
         * Make pending background (AsyncTask) tasks abort.
         */
        @Override
        protected void onDetachedFromWindow () {
            // Background tasks check this flag at several points and drop their results instead of
            // touching views that are no longer attached.
            gridAborted = true;
            super.onDetachedFromWindow();
        }

        /**
         * AsyncTask worker to render day of month bitmaps in the
         * background and update the UI in the foreground.
         */
        private class DayLoadTask extends AsyncTask<View, Object, Boolean> {
            /**
             * Captured on the UI thread at construction so the background work does not need the
             * view's context.
             */
            final Context appContext = getContext().getApplicationContext();
            long dayMillis;

            /**
             * dayMillis starts as the cell tag and may be replaced in loadDay; onProgressUpdate
             * then retags the cell with the final value.
             */
            private DayLoadTask (Long dayMillis) {
                this.dayMillis = dayMillis;
            }

            /* Load events and draw the icon for one day cell; the result is
             * shown in onProgressUpdate().
             */
            protected Boolean loadDay (View... v) {
                // Runs on a pool thread and returns false to skip publishing when sizes are
                // unknown or the grid was aborted.
                if (cellSize == 0 || gridAborted) return false;

                final View currentDate = v[0];
                final int dayKey = TimeFormatter.dateKeyFromMillis(dayMillis);
                if (gridAborted) return false;

                /* Look up the moon event for this day, if any */
                Long eventMillis = null;
                // Today keeps its tag time. Any other day takes its event time if it has one, or
                // else the same date at monthCalendar's hour and minute with zero seconds, so
                // phases are compared at one time of day.
                if (dayKey != todayKey) {
                    try {
                        // Failures are ignored; with no map, the day simply has no event.
                        loadEvents(appContext);
                    } catch (Exception te) { }
                    final HashMap loadedEvents = eventsByDay;
                    eventMillis = (loadedEvents == null) ? null : (Long) loadedEvents.get(dayKey);
                    if (eventMillis != null) {
                        dayMillis = eventMillis;
                    } else {
                        Calendar eventCalendar = Calendar.getInstance();
                        eventCalendar.setTimeInMillis(dayMillis);
                        eventCalendar.set(Calendar.HOUR_OF_DAY,
                            monthCalendar.get(Calendar.HOUR_OF_DAY));
                        eventCalendar.set(Calendar.MINUTE,
                            monthCalendar.get(Calendar.MINUTE));
                        eventCalendar.set(Calendar.SECOND, 0);
                        eventCalendar.set(Calendar.MILLISECOND, 0);
                        dayMillis = eventCalendar.getTimeInMillis();
                    }
                }

                final MoonPhase dayPhase = new MoonPhase(dayMillis, location.getLocation());
                final MoonPhase.PhaseList events =
                    (eventMillis == null) ? null : dayPhase.listEvents(appContext, 2);

                if (gridAborted) return false;

                Bitmap bigProfile = null;
                // An event day is rendered fresh at the event's time and bypasses the shared
                // cache.
                if (events != null && events.phaseType != null) {
                    final MoonGraphics profileRenderer =
                        new MoonGraphics(appContext, events.phaseType.timeMillis);
                    bigProfile = profileRenderer.drawMoon(cellSize);
                    if (tintColor != null) {
                        final Canvas thumbCanvas = new Canvas(bigProfile);
                        thumbCanvas.drawColor(tintColor, PorterDuff.Mode.MULTIPLY);
                    }
                } else {
                    // Moon age in whole days, used as the cache index: the phase fraction times
                    // the synodic month in milliseconds, divided by one day. For example, 0.5 ×
                    // 2,551,443,000 / 86,400,000 ≈ 14.77, which rounds to 15.
                    int dayCode = (int) Math.round(dayPhase.phase
                        * dayPhase.synodicMonth / 8.64E07);
                    Bitmap profile = null;
                    // Days whose time matches an event are not served from the cache.
                    if (!hasEvent(dayMillis)) profile = dayBitmaps[dayCode];

                    if (profile == null) {
                        // Holding the lock keeps one task from building the base disc while
                        // another uses or clears it; the array is read inside the lock so the icon
                        // goes into the array current at that moment.
                        synchronized (bitmapLock) {
                            final float moonRadius = computeMoonRadius();
                            if (gridAborted) return false;
                            final Bitmap[] cache = dayBitmaps;
                            profile = dayPhase.renderIcon(moonBitmap, isDecalEnabled(),
                                0.0f, moonRadius);
                            cache[dayCode] = profile;
                        }
                        if (gridAborted) return false;
                    }
                    float pivotX = profile.getWidth() / 2f,
                        pivotY = profile.getHeight() / 2f;
                    // Cached icons may be larger than this month's cells, so they are scaled to
                    // cellSize.
                    float scaleFactor = (float) cellSize / profile.getWidth();
                    float rotation = dayPhase.computeRotation(
                        appContext, dayPhase.getObserver());

                    /* Draw cached image on destination canvas */
                    bigProfile = Bitmap.createBitmap(
                        cellSize, cellSize, Bitmap.Config.ARGB_8888);
                    Canvas thumbCanvas = new Canvas(bigProfile);
                    // The 0x400 bit mirrors horizontally about the cell centre and, when set, the
                    // 0x800 vertical flip is not applied. Otherwise 0x800 rotates by 180°.
                    if ((drawFlags & 0x400) > 0) {
                        thumbCanvas.scale(-scaleFactor, scaleFactor,
                            cellSize / 2f, cellSize / 2f);
                    } else {
                        if ((drawFlags & 0x800) > 0) {
                            thumbCanvas.rotate(180f, cellSize / 2f, cellSize / 2f);
                        }
                        thumbCanvas.scale(scaleFactor, scaleFactor);
                    }
                    // Applied after the scale in matrix order, so the phase rotation turns about
                    // the icon's own centre.
                    thumbCanvas.rotate(rotation, pivotX, pivotY);
                    thumbCanvas.drawBitmap(profile, 0, 0,
                        new Paint(Paint.FILTER_BITMAP_FLAG));
                    if (tintColor != null) {
                        thumbCanvas.drawColor(tintColor, PorterDuff.Mode.MULTIPLY);
                    }
                }
                // Hands the cell, image and events to onProgressUpdate on the UI thread.
                publishProgress(currentDate, bigProfile, events);
                return true;
            }

            /* Once every cell of the grid has loaded, prepare the neighbouring months. */
            protected void onDayLoaded (Boolean drawnCalendar) {
                // Counts cells drawn successfully; at rowCount × 7 (for example 35 for five rows)
                // it asks for the neighbouring months, which are rebuilt only when missing or not
                // matching.
                if (drawnCalendar && !gridAborted) {
                    if (++CalendarView.Month.this.loadedCount >= rowCount * 7) {
                        createSpareMonths();
                    }
                }
            }

            @Override
            protected Boolean doInBackground (View... v) {
                // Runs off the UI thread; views are only touched in onProgressUpdate.
                return loadDay(v);
            }

            @Override
            protected void onPostExecute (Boolean drawnCalendar) {
                onDayLoaded(drawnCalendar);
            }

            /**
             * Show the rendered day image and the event badge.
             */
            @Override
            protected void onProgressUpdate (Object... v) {
                // Retagging with the final dayMillis lets hasEvent and updateDayBackground
                // recognise event days. For the badge, a black moon wins; otherwise supermoon sets
                // the text and icon and blue moon overrides the icon. If none of them matches, the
                // icon stays 0 and the background is removed.
                if (gridAborted) return;
                Integer dateIcon = 0;

                RelativeLayout currentDate = (RelativeLayout) v[0];
                currentDate.setTag(dayMillis);
                updateDayBackground(currentDate);
                ImageView moonImage = (ImageView) currentDate.findViewById(R.id.day_image);
                moonImage.setImageBitmap((Bitmap) v[1]);

                /* Badge for special moons */
                MoonPhase.PhaseList events = (MoonPhase.PhaseList) v[2];
                TextView eventBadge = (TextView) currentDate.findViewById(R.id.day_badge);
                if (events == null || events.isEmpty()) {
                    eventBadge.setVisibility(View.GONE);
                } else {
                    eventBadge.setVisibility(View.VISIBLE);
                    if (events.contains(R.string.black_moon)) {
                        dateIcon = R.drawable.badge_black;
                    } else {
                        if (events.contains(R.string.supermoon)) {
                            eventBadge.setText(R.string.supermoon_badge);
                            dateIcon = R.drawable.badge_super;
                        }
                        if (events.contains(R.string.blue_moon)) {
                            dateIcon = R.drawable.badge_blue;
                        }
                    }
                    eventBadge.setBackgroundResource(dateIcon);
                }
            }
        }

        /**
         * Control how this month view represents itself on the screen.
         */
        private Month (Context context, long monthMillis) {
            // Reads the outer view's prefs, so the CalendarView constructor must have set them
            // first.
            super(context);
            LayoutInflater.from(context).inflate(R.layout.calendar_month, this, true);

            monthCalendar = Calendar.getInstance();
            monthCalendar.setTimeInMillis(monthMillis);
            if (debugFlags.enabled) Log.d("CalendarView", "Month.constructor: "
                + toString());

            /* Initialize style parameters */
            content = (LinearLayout) findViewById(R.id.content);
            resources = getResources();
            dayMargin = resources.getDimensionPixelOffset(R.dimen.day_margin);
            // Falls back to opaque white and mid grey when the theme lacks these attributes.
            final int[] textAttrs = new int[] { android.R.attr.textColorPrimary,
                R.attr.colorDisabled };
            TypedArray textStyle = context.getTheme().obtainStyledAttributes(textAttrs);
            try {
                textColor = textStyle.getColor(0, 0xFFFFFFFF);
                dimTextColor = textStyle.getColor(1, 0xFF888888);
            } finally {
                textStyle.recycle();
            }
            if (prefs.getBoolean("red_filter", false)) {
                int redTextcolor = resources.getColor(R.color.red_text_primary);
                tintColor = redTextcolor;
            }

            /* Initialize the moon renderer and today's date key */
            moonRenderer = new MoonGraphics(context, 0L);
            // Fixed at construction, so a month kept past midnight still marks the old day as
            // today.
            todayKey = TimeFormatter.dateKeyFromCalendar(Calendar.getInstance());

            /* Draw calendar month on layout */
            getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        drawGrid();
                    }
                });
        }

        /**
         * Successful cell loads for this month; compared with rowCount × 7 in onDayLoaded.
         */
        int loadedCount = 0;
    }

    /**
     * Returning false lets the Handler's own handleMessage run as well, as the Handler.Callback
     * contract allows.
     */
    private boolean onJumpMessage (Message msg) {
        jumpToMonth();
        return false;
    }

    /**
     * Reuse cached months for fast responsiveness on month swipe.
     */
    private void createSpareMonths () {
        // Builds each neighbour on the 15th of its month only when it is missing or covers another
        // month, replacing the old view. New spare months are invisible but still lay out and draw
        // their grids.
        if (pendingShift != 0) return;     /* Wait for animation sequence to complete */

        Calendar mc = currentMonth.monthCalendar;
        Calendar spareMonth = Calendar.getInstance();
        // Calendar.set is lenient, so month −1 from January rolls back to December of the year
        // before.
        spareMonth.set(mc.get(Calendar.YEAR),
            mc.get(Calendar.MONTH) - 1, 15);
        if (prevMonth == null
            || MiscUtils.monthIndex(prevMonth.monthCalendar) != MiscUtils.monthIndex(spareMonth)) {
            if (prevMonth != null) monthContainer.removeView(prevMonth);
            prevMonth = new Month(this.getContext(), spareMonth.getTimeInMillis());
            prevMonth.setVisibility(View.INVISIBLE);
            monthContainer.addView(prevMonth);
            if (debugFlags.enabled) Log.d("CalendarView", "createSpareMonth: (prev) "
                + prevMonth);
        }
        spareMonth.set(mc.get(Calendar.YEAR),
            mc.get(Calendar.MONTH) + 1, 15);
        if (nextMonth == null
            || MiscUtils.monthIndex(nextMonth.monthCalendar) != MiscUtils.monthIndex(spareMonth)) {
            if (nextMonth != null) monthContainer.removeView(nextMonth);
            nextMonth = new Month(this.getContext(), spareMonth.getTimeInMillis());
            nextMonth.setVisibility(View.INVISIBLE);
            monthContainer.addView(nextMonth);
            if (debugFlags.enabled) Log.d("CalendarView", "createSpareMonth: (next) "
                + nextMonth);
        }
    }

    /**
     * Redraw the calendar.
     */
    private void drawCalendar () {
        if (debugFlags.enabled) Log.d("CalendarView", "drawCalendar");
        // Redraws only the month on screen; the spares redraw when they next become current or are
        // marked dirty.
        if (currentMonth != null) currentMonth.drawGrid();
    }

    /**
     * Skip animations for quick transition to final month.
     */
    private void jumpToMonth () {
        // Moves by the swipes that were not animated, in the direction of the last pending shift.
        // For example, 5 steps forward with a threshold of 3 gives +2 months. If no animation is
        // pending, the sign is 0 and the month does not move.
        pendingSteps = (int) ((float) Math.signum(pendingShift)
            * (pendingSteps - animationThreshold));
        if (debugFlags.enabled) Log.d("CalendarView", "jumpToMonth: " + pendingSteps);
        Calendar newCalendar = Calendar.getInstance();
        newCalendar.set(
            currentMonth.monthCalendar.get(Calendar.YEAR),
            currentMonth.monthCalendar.get(Calendar.MONTH)
                + pendingSteps, 15);
        pendingShift = 0;
        pendingSteps = 0;
        // The target differs from the current month, so setMonth discards every month view and
        // builds a fresh one.
        setMonth(newCalendar.getTimeInMillis());
    }

    private void updateTitle () {
        if (currentMonth != null && currentMonth.monthStartMillis() != 0) {
            // Needs callbacks, which the constructor sets only when the context implements
            // HandheldApp.ActivityHost.
            callbacks.setTitle(CalendarView.formatMonthName(currentMonth.monthCalendar));
        }
    }

    /**
     * Animate calendar transitions and display content for the new month.
     */
    public void changeMonth (int shift) {
        // Up to animationThreshold changes animate one after another. After that, each further
        // call restarts a 250 ms timer for a direct jump and stops the running slides.
        if (debugFlags.enabled) Log.d("CalendarView", "changeMonth: " + shift);
        if (++pendingSteps > animationThreshold){
            handler.removeMessages(0);        /* Jump forward to final month */
            handler.sendEmptyMessageDelayed(0, 250);
            outgoingMonth.clearAnimation();   /* Stop pending animations */
            currentMonth.clearAnimation();
            return;
        }

        Month newMonth;
        if (shift < 0) {
            newMonth = prevMonth;
            prevMonth = null;
        } else {
            newMonth = nextMonth;
            nextMonth = null;
        }
        // With no prebuilt neighbour, one is made on the 15th of the target month and added to the
        // frame.
        if (newMonth == null) {
            Calendar monthCal = Calendar.getInstance();
            monthCal.set(currentMonth.monthCalendar.get(Calendar.YEAR),
                currentMonth.monthCalendar.get(Calendar.MONTH) + shift, 15);
            newMonth = new Month(getContext(), monthCal.getTimeInMillis());
            monthContainer.addView(newMonth);
        }
        // If a slide is still running, a swipe the same way drops the month that was sliding out,
        // while a swipe back discards the new month and brings the outgoing one back in.
        if (pendingShift != 0) {
            if (pendingShift == shift) {
                monthContainer.removeView(outgoingMonth);
            } else {
                monthContainer.removeView(newMonth);
                newMonth = outgoingMonth;
            }
            pendingShift = 0;  /* Overwrite obsolete animations */
        }
        pendingShift = shift;
        outgoingMonth = currentMonth;
        currentMonth = newMonth;

        // A dirty spare month must redraw before it slides in.
        if (newMonth.needsRedraw) newMonth.drawGrid();
        Animation inSlide, outSlide;
        int morphGap = getContext().getResources().getDimensionPixelOffset(
                R.dimen.calendar_animate_gap);
        // Slides left and right only when callbacks report active and the screen is not wider than
        // tall; otherwise it slides vertically, matching the axis the fling listener accepts.
        if (shift < 0) {
            if (callbacks.isActive() && screenMetrics.getWidth() <= screenMetrics.getHeight()) {
                // Starts one root width plus the gap off to the left and ends at rest.
                inSlide = new TranslateAnimation(-this.getRootView().getWidth() - morphGap,
                    0, 0, 0);
                outSlide = new TranslateAnimation(0,
                    this.getRootView().getWidth(), 0, 0);
            } else {
                inSlide = new TranslateAnimation(0, 0,
                    -this.getRootView().getHeight(), 0);
                outSlide = new TranslateAnimation(0, 0, 0,
                    this.getRootView().getHeight());
            }
        } else {
            if (callbacks.isActive() && screenMetrics.getWidth() <= screenMetrics.getHeight()) {
                inSlide = new TranslateAnimation(this.getRootView().getWidth() + morphGap, 0, 0, 0);
                outSlide = new TranslateAnimation(0, -this.getRootView().getWidth(), 0, 0);
            } else {
                inSlide = new TranslateAnimation(0, 0, this.getRootView().getHeight(), 0);
                outSlide = new TranslateAnimation(0, 0, 0, -this.getRootView().getHeight());
            }
        }

        /* Animate month sequence forward onscreen */
        inSlide.setInterpolator(new AccelerateDecelerateInterpolator());
        // Both slides use the same 500 ms eased timing so the two months move together.
        inSlide.setDuration(500);
        outSlide.setInterpolator(new AccelerateDecelerateInterpolator());
        outSlide.setDuration(500);
        outgoingMonth.startAnimation(outSlide);
        currentMonth.startAnimation(inSlide);
        currentMonth.setVisibility(View.VISIBLE);
        inSlide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd (Animation animation) {
                // During a burst, the jump handles the final month; it is called here only if no
                // jump message is queued.
                if (pendingSteps > animationThreshold) {
                    if (!handler.hasMessages(0)) {
                        jumpToMonth();  /* Catch if last animation didn't send */
                    }
                    return;
                }
                if (debugFlags.enabled) Log.d("CalendarView", "onAnimationEnd, final month: "
                    + currentMonth);
                // The month that slid out becomes the spare on the side it left from: after going
                // back it becomes nextMonth, after going forward prevMonth, and the old spare on
                // that side is removed.
                if (pendingShift < 0) {
                    monthContainer.removeView(nextMonth);
                    nextMonth = outgoingMonth;
                } else {
                    if (pendingShift > 0) {
                        monthContainer.removeView(prevMonth);
                        prevMonth = outgoingMonth;
                    }
                }
                if (outgoingMonth != null) outgoingMonth.setVisibility(View.INVISIBLE);
                pendingShift = 0;
                pendingSteps = 0;
                // Runs only after pendingShift is 0, since createSpareMonths does nothing while an
                // animation is pending.
                createSpareMonths();
            }

            @Override
            public void onAnimationRepeat (Animation animation) {

            }

            @Override
            public void onAnimationStart (Animation animation) {

            }

        });
        updateTitle();
    }

    /**
     * Convenience: Mark cached months invalid for redrawing.
     */
    public void markMonthsDirty () {
        // Dirty months clear their images and the thumbnail cache on their next drawGrid.
        if (currentMonth != null) currentMonth.needsRedraw = true;
        if (prevMonth != null) prevMonth.needsRedraw = true;
        if (nextMonth != null) nextMonth.needsRedraw = true;
    }

    /**
     * Begin surface rendering operations.
     */
    public void onStart () {
        if (debugFlags.enabled) Log.d("CalendarView", "onStart");
        Context context = getContext();
        // The hint is shown once; the stored flag keeps it from showing again.
        if (!prefs.getBoolean("calendar_hint_shown", false)) {
            Toast calendarHint = BaseApplication.makeToast(context, R.string.calendar_hint,
                Toast.LENGTH_LONG);
            calendarHint.show();
            prefs.edit().putBoolean("calendar_hint_shown", true).apply();
        }
        // Registers this view for place updates with id 1; onStop removes the same registration.
        DeviceLocation.startUpdates(context, this, 1);
        refresh();
    }

    /**
     * Pause surface rendering operations.
     */
    public void onStop () {
        if (debugFlags.enabled) Log.d("CalendarView", "onStop");
        DeviceLocation.stopUpdates(getContext(), this, 1);
    }

    /**
     * Redraw calendar.
     */
    public void refresh () {
        if (debugFlags.enabled) Log.d("CalendarView", "refresh");
        // A visible calendar redraws now; a hidden one only marks its months so the next setDate,
        // setMonth or changeMonth redraws them.
        if (this.getVisibility() == View.VISIBLE) {
            updateTitle();
            if (currentMonth != null) currentMonth.refreshGrid();
        } else {
            markMonthsDirty();
        }
    }

    /**
     * Update calendar on location change.
     */
    @Override
    public void onPlaceUpdated (NamedPlace here) {
        if (debugFlags.enabled) Log.d("CalendarView", "onLocationChanged here=" + here);
        // A fix at the same place changes nothing; a new place is copied and the current month is
        // redrawn for it.
        if (!here.isSamePlace(location)) {
            location = new NamedPlace(here);
            drawCalendar();
        }
    }

    /**
     * Selected date, in milliseconds.
     */
    public long getDate () {
        // 0 until a date has been selected.
        return selectedCalendar.getTimeInMillis();
    }

    /**
     * Displayed month, or 0 if none.
     */
    public long getMonth () {
        return (currentMonth == null) ? 0 : currentMonth.monthStartMillis();
    }

    @Override
    protected void onAttachedToWindow () {
        super.onAttachedToWindow();
        // Preference listening lasts only while the view is attached to a window.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow () {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onSharedPreferenceChanged (SharedPreferences prefs, String key) {
        // Only these keys change how thumbnails look, so only they mark the months dirty; other
        // keys are ignored.
        switch (key) {
            case "cal_display":
            case "cheese":
            case "surface_shadows":
                markMonthsDirty();
                break;
            default:
                // Ignore
        }
    }

    /**
     * Set initial month calendar and gather components.
     */
    public CalendarView (Context context, AttributeSet attrs) {
        super(context, attrs);
        // The Handler is bound to the looper of the constructing thread and sends message 0 to
        // onJumpMessage.
        handler = new Handler(msg -> onJumpMessage(msg));

        if (debugFlags.enabled) Log.d("CalendarView", "constructor");

        /* Inflate view components */
        LayoutInflater.from(context).inflate(R.layout.calendar_view, this, true);
        if (context instanceof HandheldApp.ActivityHost) callbacks = (HandheldApp.ActivityHost) context;
        screenMetrics = ScreenMetrics.from(context);
        selectedCalendar = Calendar.getInstance();

        /* Initialize gesture detection */
        gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling (MotionEvent downEvent, MotionEvent moveEvent,
                float dx, float dy) {
                if (debugFlags.enabled) Log.d("CalendarView", "gestureListener.onFling: dx=" + dx
                    + ", dy=" + dy);
                // When BaseApplication's device-type flag is set, flings are left unhandled.
                if (BaseApplication.isAmazonDevice) {
                    return false;
                }
                // Angles under 0.3 rad from the horizontal count as horizontal. For example, dx =
                // −1000 and dy = 200 give atan(−0.2) ≈ −0.20, and signum(1000) = +1 moves to the
                // next month.
                double direction = Math.atan(dy / dx);     /* slope */
                if (Math.abs(direction) < 0.3) {
                    if (debugFlags.enabled) Log.d("CalendarView", "gestureListener.onFling 1: "
                        + "angle=" + Math.toDegrees(direction));
                    if (callbacks.isActive()
                        && screenMetrics.getWidth() < screenMetrics.getHeight()) {
                        // Horizontal flings change the month only when active and in portrait, but
                        // are taken as handled either way.
                        changeMonth((int) Math.signum(-dx));
                    }
                    return true;                            /* Event handled */

                } else {
                    // The reciprocal slope tests for near-vertical flings with the same 0.3 rad
                    // limit; diagonal flings return false.
                    direction = Math.atan(dx / dy);       /* Reciprocal slope */
                    if (Math.abs(direction) < 0.3) {
                        if (debugFlags.enabled) Log.d("CalendarView", "gestureListener.onFling 2: "
                            + "angle=" + Math.toDegrees(direction));

                        if (!callbacks.isActive()) {
                            changeMonth((int) Math.signum(-dy));
                        } else if (screenMetrics.getWidth() > screenMetrics.getHeight()) {
                            changeMonth((int) Math.signum(-dy));
                        }
                        return true;                  /* Event handled */
                    }
                }

                return false;
            }

            /**
             * Select the tapped day.
             */
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The day is selected in place only when callbacks report active, but the
                // timestamp is always passed on.
                if (callbacks.isActive()) setDate(pressedDay);
                callbacks.setTimestamp(pressedDay);
                return false;
            }
        };
        gestureDetector = new GestureDetector(context, gestureListener);

        // Month constructors and drawGrid read these preferences, so they must be loaded before
        // any month is built.
        prefs = BaseApplication.getPreferences(context);

        monthContainer = (FrameLayout) findViewById(R.id.month_area);
        processorCount = Runtime.getRuntime().availableProcessors();
        // Number of month changes animated one after another before the rest are skipped by a
        // jump.
        animationThreshold = 3;

        try {
            // Overwrites the static pool for every instance.
            executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        } catch (ClassCastException ce) {
            executor = null;
        }

        /* Label the weekday headers, starting from the locale's first day of week */
        Calendar vocab = Calendar.getInstance();
        // The fixed base date is a Saturday, so adding firstDayOfWeek (1 = Sunday, 2 = Monday, …)
        // lands on the locale's first weekday.
        vocab.set(2010, Calendar.MAY, 15 + vocab.getFirstDayOfWeek());
        long opening = vocab.getTimeInMillis();
        int[] labelIds = {R.id.dow_0, R.id.dow_1, R.id.dow_2,
            R.id.dow_3, R.id.dow_4, R.id.dow_5, R.id.dow_6};
        for (int day = 0; day < 7; day++) {
            TextView dayLabel = (TextView) findViewById(labelIds[day]);
            if (dayLabel != null) {
                dayLabel.setText(DateUtils.formatDateTime(context, opening,
                    DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY));
            }
            // Moves one day per header so the seven labels follow the locale's week order.
            opening += DAY_MILLIS;
        }

        /* No date selected yet */
        selectedCalendar.setTimeInMillis(0);
        // Starts from the device's current location until place updates arrive.
        location = new NamedPlace(DeviceLocation.getInstance(context));
    }

    /**
     * Select the given date (0 for now), changing the displayed month if needed.
     *
     * @param dayMillis a real date
     */
    public void setDate(final long dayMillis) {
        // A date of 0 means now. A change under 300,000 ms (five minutes) counts as no change:
        // only the title and any pending redraw are handled. Otherwise the old day is deselected
        // and the month moves: ±1 month animates, a larger difference rebuilds, and the same month
        // just reselects.
        final long oldMillis = selectedCalendar.getTimeInMillis();
        long newMillis = dayMillis;

        /* Change display based on resolution of selected date */
        if (dayMillis == 0) newMillis = System.currentTimeMillis();
        if (Math.abs(oldMillis - newMillis) < 300000) {   // Date has not changed
            updateTitle();
            if (currentMonth != null && currentMonth.needsRedraw) {
                currentMonth.drawGrid();
            }
            return;
        }

        selectedCalendar.setTimeInMillis(newMillis);
        if (debugFlags.enabled) Log.d("CalendarView", "setDate: "
            + selectedCalendar.getTime());

        if (currentMonth == null) {
            setMonth(newMillis);
        } else {
            currentMonth.selectDay(oldMillis, false);
            int monthDifference = MiscUtils.monthIndex(selectedCalendar) -
                MiscUtils.monthIndex(currentMonth.monthCalendar);
            if (Math.abs(monthDifference) == 1) {
                changeMonth(monthDifference);

            } else if (monthDifference != 0) {
                setMonth(newMillis);
            }
        }
        // After a month change, currentMonth is the new month; if its cells are not tagged yet,
        // selectDay falls back to findDayView.
        currentMonth.selectDay(newMillis, true);
    }

    /**
     * Display the month containing the given time.
     */
    public void setMonth (long dayMillis) {
        // A new month replaces every view, including the spares. Its first draw comes from its
        // layout listener, while an existing dirty month is redrawn here.
        if (currentMonth == null
                || MiscUtils.monthIndex(currentMonth.monthCalendar) != MiscUtils.monthOf(dayMillis)) {
            if (debugFlags.enabled) Log.d("CalendarView",
                    "setMonth: " + MiscUtils.monthOf(dayMillis));
            currentMonth = new Month(getContext(), dayMillis);
            monthContainer.removeAllViews();
            prevMonth = nextMonth = null;
            monthContainer.addView(currentMonth);
        }
        if (currentMonth.needsRedraw) currentMonth.drawGrid();
        updateTitle();
    }
}
