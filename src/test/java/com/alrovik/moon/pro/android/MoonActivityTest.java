/*
 * Exercises MoonActivity end to end under Robolectric. Each test starts it from the manifest's
 * launch intent, sometimes with a fixed time as epoch milliseconds. It then drives the app bar,
 * drawer, bottom navigation, touches and back presses, and checks views, titles, started intents,
 * broadcasts and dialogs. settle alternates main-looper time with real sleeps so worker threads
 * can finish. freshPlace and tearDown reset the process-wide place, static fields, the
 * FileProvider cache and the purchase flag around each test. Display mode 0 is the phase view, 1
 * the calendar and 2 the data panel. KyotoGeocoder replaces the platform Geocoder for the place
 * searches.
 */
package com.alrovik.moon.pro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.alrovik.moon.android.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import app.dravaza.DateTimeDialog;
import app.dravaza.HandheldCommService;
import app.dravaza.MoonRenderer;
import app.dravaza.WebActivity;
import app.dravaza.map.MoonTileFactory;
import app.dravaza.map.PlaceDetailsDialog;
import app.eclipse.EclipseFragment;
import dev.raltelio.geo.DeviceLocation;
import dev.raltelio.geo.GeocodeTaskFactory;
import dev.raltelio.preference.CoordinatePreference;
import elnorex.ElnoRexFragment;
import name.raltelio.common.billing.BillingHelper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main screen's jobs, started through the manifest's launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class MoonActivityTest {
    /** Maximum of the total lunar eclipse of 2025-03-14. */
    private static final long ECLIPSE = new DateTime(2025, 3, 14, 6, 59, DateTimeZone.UTC).getMillis();
    /**
     * Intent extra holding the instant to show in epoch milliseconds; the activity's launch and
     * the date-time dialog's request and result all use it.
     */
    private static final String TIME_EXTRA = "name.raltelio.common.date_time_value";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start and torn down in tearDown; null when a test never started the activity.
     */
    private ActivityController<MoonActivity> controller;
    private MoonActivity activity;

    /**
     * The place is a process-wide singleton; each test's application needs its own, made before
     * threads left from an earlier test can make one for theirs.
     */
    @Before
    public void freshPlace() {
        ReflectionHelpers.setStaticField(DeviceLocation.class, "instance", null);
        DeviceLocation.getInstance(app);
        // A place kept statically by an earlier test's activity would otherwise leak into this
        // one.
        ReflectionHelpers.setStaticField(MoonActivity.class, "lastLocation", null);
        // With this on, starting an intent that no activity resolves fails the test;
        // shareSendsTheRenderedMoon turns it off for its chooser.
        shadowOf(app).checkActivities(true);
        // FileProvider keeps each authority's roots in a static map; every test has its own files.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void tearDown() {
        // The purchase flag is static, so a test that sets it must not leave it for the next test.
        BillingHelper.setPurchasedForTest(false);
        // Walking the lifecycle to destroy releases the activity before the next test builds its
        // own.
        if (controller != null) controller.pause().stop().destroy();
    }

    private Intent launchIntent() {
        // The same intent a launcher would send, resolved from the manifest.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private MoonActivity start(Intent intent) {
        // setup runs create, start, resume and makes the window visible.
        controller = Robolectric.buildActivity(MoonActivity.class, intent).setup();
        activity = controller.get();
        // A launch into the data panel fills the panel instead of the phase line.
        settle(() -> text(R.id.phase_descr).length() > 0 || activity.getDisplayMode() == 2);
        // A failed wait has already thrown inside settle, so what comes back is a ready screen.
        return activity;
    }

    /** Runs the main looper until the condition holds, giving worker threads time too. */
    private static void settle(BooleanSupplier done) {
        // At most 500 rounds: each advances the main looper by 50 ms and sleeps 20 ms of real
        // time, so the limit is about 25 s of looper time and at least 10 s of wall time.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more so a timeout fails with this message rather than passing silently.
        assertTrue("timed out", done.getAsBoolean());
    }

    private String text(int id) {
        return plain(((TextView) activity.findViewById(id)).getText());
    }

    /** Times are formatted with narrow no-break spaces; compared here with plain ones. */
    private static String plain(CharSequence text) {
        // \h matches any horizontal whitespace, so "7:13" followed by a narrow no-break space and
        // "PM" becomes "7:13 PM".
        return text.toString().replaceAll("\\h", " ");
    }

    /** The bottom navigation holds the main destinations on this screen size. */
    private void navigate(int id) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).getMenu().performIdentifierAction(id, 0);
    }

    /**
     * performIdentifierAction with flags 0 runs the item's selection handler as a tap would.
     */
    private void drawer(int id) {
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(id, 0);
    }

    /**
     * The toolbar whose menu holds the action items: return, next, layers, search, share and
     * refresh.
     */
    private Toolbar appBar() {
        return activity.findViewById(R.id.app_bar);
    }

    private Fragment topFragment() {
        // Null when nothing is shown in the main content area, as after a back press closes a
        // panel fragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_area);
    }

    private void pressBack() {
        // Both the down and the up event are sent, as a hardware key does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Idling lets fragment pops and panel changes triggered by the key take effect before the
        // caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setManualPlace(String name, double latitude, double longitude) {
        // commit writes synchronously, so the singleton rebuilt below reads these values.
        DeviceLocation.getPrefs(app).edit()
                .putBoolean("location_manual", true)
                .putString("provider", "manual")
                .putString("placename", name)
                .putString("latitude", String.valueOf(latitude))
                .putString("longitude", String.valueOf(longitude))
                .commit();
        // Clearing the singleton forces DeviceLocation to be rebuilt from the manual place just
        // written.
        ReflectionHelpers.setStaticField(DeviceLocation.class, "instance", null);
        DeviceLocation.getInstance(app);
    }

    /**
     * Does for the moon view what the GL thread does once the platform shows its surface: create
     * and size the surface and draw a frame (the GL stand-in draws nothing). Sandboxed code cannot
     * run GLSurfaceView's own EGL thread here, so the frame is driven from a worker thread.
     */
    private void drawFrame() throws Exception {
        View view = activity.findViewById(R.id.moon_view);
        MoonRenderer renderer = ReflectionHelpers.getField(activity, "renderer");
        // Built reflectively through EGLContext's class loader, because GLImpl has no public
        // compile-time reference here.
        GL10 gl = (GL10) Class.forName("com.google.android.gles_jni.GLImpl", true,
                EGLContext.class.getClassLoader()).getConstructor().newInstance();
        // The lambda cannot throw checked exceptions, so a failure is parked here and rethrown on
        // the test thread.
        Throwable[] failure = new Throwable[1];
        Thread glThread = new Thread(() -> {
            try {
                renderer.onSurfaceCreated(gl, new EGLConfig() {});
                renderer.onSurfaceChanged(gl, view.getWidth(), view.getHeight());
                renderer.onDrawFrame(gl);
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        glThread.start();
        // Joining makes the frame complete before the caller reads anything the renderer produced.
        glThread.join();
        if (failure[0] != null) throw new AssertionError(failure[0]);
    }

    private static void tap(View view, float x, float y) {
        // Down and up at the same point 50 ms apart form a single tap, well short of a long press.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void phaseViewShowsPhaseSyzygiesMoonRiseAndSetAndThePlace() throws Exception {
        // The place must exist before start, because the activity reads it while launching.
        setManualPlace("Oslo", 59.91, 10.75);
        // First quarter, 2024-04-15 19:13 UTC.
        long time = new DateTime(2024, 4, 15, 19, 13, DateTimeZone.UTC).getMillis();
        // The time extra fixes the shown instant in place of the live clock.
        start(launchIntent().putExtra(TIME_EXTRA, time));
        // The syzygy lines may fill after the phase line that start waits for, so they get their
        // own wait.
        settle(() -> text(R.id.last_syzygy).length() > 0);

        // Each assertion passes the actual text as its message, so a failure shows what was
        // displayed.
        assertTrue(text(R.id.phase_descr), text(R.id.phase_descr).contains("First quarter"));
        // The fixed instant is 19:13 UTC and is expected to read as 7:13 PM, with weekday and
        // date.
        assertEquals("Mon, Apr 15, 2024, 7:13 PM", text(R.id.display_time));
        // Only the leading words are checked: the previous new moon is 7 days back and the next
        // full moon is 8 days ahead.
        assertTrue(text(R.id.last_syzygy), text(R.id.last_syzygy).startsWith("New moon 7 days"));
        assertTrue(text(R.id.next_syzygy), text(R.id.next_syzygy).startsWith("Full moon in 8 days"));
        // (?s) lets .* cross line breaks; the line can begin with either event, and the other
        // follows after a semicolon.
        assertTrue(text(R.id.rise_set), text(R.id.rise_set).matches("(?s)Moon (rise|set) .*; ?\\s*(set|rise) .*"));
        // The place is announced and names the location item.
        assertEquals("Oslo", ((NavigationView) activity.findViewById(R.id.navigation_view))
                .getMenu().findItem(R.id.menu_location).getTitle().toString());
        // The place's announcement appears as a toast.
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("Oslo"));
    }

    @Test
    public void withoutAPlaceTheRiseSetLinePromptsForTheLocation() throws Exception {
        start(launchIntent());
        // freshPlace left no place, so the line shows the prompt string.
        assertEquals(app.getString(R.string.location_prompt), text(R.id.rise_set));

        // Without the location permission, a tap asks for it.
        activity.findViewById(R.id.rise_set).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        // Without the permission, the tap starts the permission requestor activity instead of
        // opening settings.
        assertEquals("dev.raltelio.PermissionRequestor", request.getComponent().getClassName());

        // With it, the location settings open.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // The same tap, now with the permission granted, opens the location settings inside a
        // dialog fragment, which hasChild finds.
        activity.findViewById(R.id.rise_set).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hasChild("app.dravaza.settings.LocationSettingsFragment"));
    }

    @Test
    public void dateTimeDialogRoundTripsTheShownTime() throws Exception {
        start(launchIntent().putExtra(TIME_EXTRA, ECLIPSE));
        // The drawer item starts DateTimeDialog for a result and passes the shown instant along.
        drawer(R.id.menu_date_time);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ECLIPSE, request.getLongExtra(TIME_EXTRA, 0));

        // The dialog activity is built from the exact request, so it starts from the same extra.
        DateTimeDialog dialog = Robolectric.buildActivity(DateTimeDialog.class, request).setup().get();
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat)
                dialog.getSupportFragmentManager().findFragmentByTag("date_time_fragment");
        assertTrue(prefs.findPreference("date").getSummary().toString().startsWith("March 14, 2025"));
        // 6:59 AM is the eclipse instant in UTC; plain turns the narrow space before AM into an
        // ordinary one.
        assertEquals("6:59 AM", plain(prefs.findPreference("time").getSummary()));
        // The user moves the time to 9:30 and confirms.
        prefs.findPreference("time").performClick();
        // The click posts the picker; idling shows it so getLatestDialog returns it.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's own OK finishes it with the picked time as its result.
        dialog.findViewById(R.id.ok_button).performClick();

        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        long picked = shadowOf(dialog).getResultIntent().getLongExtra(TIME_EXTRA, 0);
        // Only the clock time changed, so the result is 09:30 UTC on the same day.
        assertEquals(new DateTime(2025, 3, 14, 9, 30, DateTimeZone.UTC).getMillis(), picked);
        // "Use current time" turns the date and time rows off.
        prefs.findPreference("use_current").performClick();
        // After "Use current time" is ticked, the time row is disabled.
        assertFalse(prefs.findPreference("time").isEnabled());
        // Delivers the dialog's result to the main activity, which then shows 9:30 AM.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        settle(() -> text(R.id.display_time).equals("Fri, Mar 14, 2025, 9:30 AM"));
    }

    @Test
    public void returnGoesBackToNow() throws Exception {
        start(launchIntent().putExtra(TIME_EXTRA, ECLIPSE));
        // A fixed time shows a date line.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.display_time).getVisibility());

        // Return switches back to the live clock.
        appBar().getMenu().performIdentifierAction(R.id.menu_return, 0);
        // Live time shows no date line.
        settle(() -> activity.findViewById(R.id.display_time).getVisibility() == View.GONE);
        // The phase text for the present carries no eclipse wording.
        assertFalse(text(R.id.phase_descr).contains("eclipse"));
    }

    @Test
    public void calendarPanelSlidesInAndStepsMonths() throws Exception {
        start(launchIntent());
        navigate(R.id.menu_calendar);
        // Mode 1 is the calendar panel.
        settle(() -> activity.getDisplayMode() == 1);
        assertEquals(View.VISIBLE, activity.calendarView.getVisibility());
        assertTrue(appBar().getMenu().findItem(R.id.menu_next).isVisible());
        // Weekday headers run from Sunday in column 0 to Saturday in column 6 in the test's
        // locale.
        assertEquals("Sun", text(R.id.dow_0));
        assertEquals("Sat", text(R.id.dow_6));

        // A jump to another month, then the next-month button, before the new month has loaded.
        activity.calendarView.setMonth(new DateTime(2020, 1, 15, 12, 0).getMillis());
        // The title follows setMonth immediately, without waiting for the month's data.
        assertEquals("January 2020", activity.getTitle().toString());
        appBar().getMenu().performIdentifierAction(R.id.menu_next, 0);
        // Next steps from the month just set, even though that month has not loaded yet.
        assertEquals("February 2020", activity.getTitle().toString());

        pressBack();
        // Back from the calendar returns to mode 0, the phase view.
        settle(() -> activity.getDisplayMode() == 0);
    }

    @Test
    public void dataPanelListsTheEclipseStagesAndOpensItsDetail() throws Exception {
        // ACTION_DATA opens straight into the data panel, mode 2.
        start(launchIntent().setAction(MoonActivity.ACTION_DATA).putExtra(TIME_EXTRA, ECLIPSE));
        settle(() -> activity.getDisplayMode() == 2 && text(R.id.basic_title).length() > 0);
        assertEquals(View.VISIBLE, activity.dataView.getVisibility());
        assertEquals("Total lunar eclipse", text(R.id.basic_title));
        // Stages in UTC: penumbral, partial, total, partial, penumbral, each ending where the next
        // begins; the middle stage, 6:27 to 7:32, spans the 6:59 maximum.
        assertEquals("Penumbral 3:59 – 5:11 AM\nPartial 5:11 – 6:27 AM\nTotal 6:27 – 7:32 AM\n"
                + "Partial 7:32 – 8:48 AM\nPenumbral 8:48 – 9:59 AM", text(R.id.basic_data));

        // A tap on the stages opens the eclipse detail through the launch extra.
        activity.findViewById(R.id.basic_data).performClick();
        // The tap starts an intent rather than switching panels itself; it is fed back through
        // newIntent as a relaunch would.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        controller.newIntent(detail);
        shadowOf(Looper.getMainLooper()).idle();
        // The relaunch shows the eclipse detail fragment in the content area.
        assertTrue(topFragment() instanceof ElnoRexFragment);
    }

    @Test
    public void dataPanelCountsTheAgeFromTheNewMoonAtTheFullMoonMinute() throws Exception {
        setManualPlace("Reykjavik", 64.15, -21.94);
        // A full moon instant in UTC with a manual place; the data panel should count the age from
        // the preceding new moon.
        long fullMoon = new DateTime(2025, 10, 7, 3, 48, DateTimeZone.UTC).getMillis();
        start(launchIntent().setAction(MoonActivity.ACTION_DATA).putExtra(TIME_EXTRA, fullMoon));
        settle(() -> text(R.id.basic_data).contains("Age:"));
        // At that full moon the age is 15 days and 7 hours from the preceding new moon.
        assertTrue(text(R.id.basic_data), text(R.id.basic_data).contains("Age: 15 days, 7 hours"));
    }

    @Test
    public void eclipsesOpenTheDetailInsideAnEclipseAndTheListElsewhere() throws Exception {
        // At a time inside an eclipse, the eclipses item opens that eclipse's detail instead of
        // the list.
        start(launchIntent().putExtra(TIME_EXTRA, ECLIPSE));
        navigate(R.id.menu_eclipses);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(topFragment() instanceof ElnoRexFragment);
        // The detail sets the screen title to the eclipse's name.
        assertEquals("Total lunar eclipse", activity.getTitle().toString());
        // The subtitle gives the date and the observer's time on the sky track.
        assertEquals("Fri, March 14, 2025 6:59 AM", plain(activity.getSupportActionBar().getSubtitle()));
        // Its layout settles: no pass asks for another.
        assertFalse(activity.findViewById(R.id.visualization).isLayoutRequested());

        // Back pops the detail, leaving the content area empty and restoring the app name as
        // title.
        pressBack();
        assertNull(topFragment());
        assertEquals(app.getString(R.string.app_name), activity.getTitle().toString());

        appBar().getMenu().performIdentifierAction(R.id.menu_return, 0);
        // Wait for the live clock, which hides the date line.
        settle(() -> activity.findViewById(R.id.display_time).getVisibility() == View.GONE);
        navigate(R.id.menu_eclipses);
        shadowOf(Looper.getMainLooper()).idle();
        // At the live time there is no eclipse in progress, so the list opens instead.
        assertTrue(topFragment() instanceof EclipseFragment);
        long listTime = topFragment().getArguments().getLong(TIME_EXTRA);
        // The list's argument time is within a minute of now, so it was taken from the live clock.
        assertTrue(Math.abs(listTime - System.currentTimeMillis()) < 60_000);
    }

    @Test
    public void mapZoomsInWithLayersAndSearch() throws Exception {
        start(launchIntent());
        navigate(R.id.menu_map);
        // In map mode the phase line gives the view's centre coordinates.
        settle(() -> text(R.id.phase_descr).startsWith("Center of view"));
        assertTrue(appBar().getMenu().findItem(R.id.menu_layers).isVisible());

        // A layer switched off is remembered for the tiles drawn next.
        appBar().getMenu().findItem(R.id.menu_layers).getSubMenu()
                .performIdentifierAction(R.id.menu_layer_craters, 0);
        // Each new tile factory reads the layer choices, so craters are off and seas remain on.
        assertFalse(new MoonTileFactory(app, null, 0f).getCraters());
        assertTrue(new MoonTileFactory(app, null, 0f).getSeas());

        // The search field is the menu item's action view; it is expanded before a query is
        // submitted.
        SearchView search = (SearchView) appBar().getMenu().findItem(R.id.menu_search).getActionView();
        search.setIconified(false);
        // Submitting starts a background lookup that ends by starting MoonActivity with the
        // place's coordinates.
        search.setQuery("Tycho", true);
        settle(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent found = shadowOf(activity).getNextStartedActivity();
        assertEquals(MoonActivity.class.getName(), found.getComponent().getClassName());
        // Latitude -43.31, within 0.01, is what the map turns to for the name.
        assertEquals(-43.31f, found.getFloatExtra("com.alrovik.moon.pro.android.spin_y", 0), 0.01f);
        assertEquals("Tycho", found.getStringExtra("com.alrovik.moon.pro.android.place_name"));
    }

    @Test
    public void aTapOnTheMapShowsThePlaceDetails() throws Exception {
        start(launchIntent());
        // A frame must be drawn first so the renderer has a surface size before the intent turns
        // the map.
        drawFrame();
        // The map turned to 5° south of Tycho, as a search result does, at a zoom where craters of
        // its size are listed.
        controller.newIntent(new Intent(app, MoonActivity.class)
                .putExtra("com.alrovik.moon.pro.android.spin_x", -11.36f)
                .putExtra("com.alrovik.moon.pro.android.spin_y", -48.31f)
                .putExtra("com.alrovik.moon.pro.android.zoom", 3f));
        // The centre shown is the intent's position rounded to one decimal: 48.3° S, 11.4° W.
        settle(() -> text(R.id.phase_descr).endsWith("48.3° S, 11.4° W"));
        // Two fingers turned the view; zoomed this far in, the turn fades out of the picture.
        MoonRenderer renderer = ReflectionHelpers.getField(activity, "renderer");
        // A tilt of zero at zoom 3 is expected to give a light scale of exactly zero.
        renderer.setTilt(0f);
        assertEquals(0f, renderer.getLightScale(), 0f);

        // Tycho is drawn straight above the centre.
        View moon = activity.findViewById(R.id.moon_view);
        // touchRadius is an int field; the cast unboxes it before it widens to float.
        float radius = (int) ReflectionHelpers.getField(activity, "touchRadius");
        // A point 5° north of the centre lies radius × sin 5° above it, about 8.7 px for a radius
        // of 100 px, where Tycho sits.
        tap(moon, moon.getWidth() / 2f, moon.getHeight() / 2f - radius * (float) Math.sin(Math.toRadians(5)));
        // The dialog fragment appears after a lookup, so the test waits for its tag.
        settle(() -> activity.getSupportFragmentManager().findFragmentByTag("PlaceDetailsDialog") != null);
        PlaceDetailsDialog details = (PlaceDetailsDialog)
                activity.getSupportFragmentManager().findFragmentByTag("PlaceDetailsDialog");
        View content = details.getDialog().getWindow().getDecorView();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The diameter is shown with one decimal and a km unit.
        assertEquals("85.3 km", ((TextView) content.findViewById(R.id.diameter)).getText().toString());
        assertEquals("Crater", ((TextView) content.findViewById(R.id.type)).getText().toString());

        // More info opens a web search for it.
        ((AlertDialog) details.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button starts the web search through the application context, so it is read
        // from the app's shadow.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WebActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareSendsTheRenderedMoon() throws Exception {
        // The chooser intent resolves to no activity here, so unresolved starts must be allowed.
        shadowOf(app).checkActivities(false);
        start(launchIntent());
        // A frame exists before sharing, and a second one is drawn after the share request before
        // the chooser is awaited.
        drawFrame();
        appBar().getMenu().performIdentifierAction(R.id.menu_share, 0);
        drawFrame();
        settle(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        // The shared text begins with the first line of the phase description.
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith(text(R.id.phase_descr).split("\n")[0]));
    }

    @Test
    public void refreshClearsCachedPicturesAndUpdatesWidgetsWallpaperAndWatch() throws Exception {
        start(launchIntent());
        // One cache file named like a rendered moon face and one other file, to check which files
        // refresh deletes.
        File face = new File(app.getCacheDir(), "moon_face_test.png");
        File other = new File(app.getCacheDir(), "other.png");
        assertTrue(face.createNewFile() && other.createNewFile());

        appBar().getMenu().performIdentifierAction(R.id.menu_refresh, 0);

        // Refresh deletes the moon face image and leaves the unrelated file in place.
        assertFalse(face.exists());
        assertTrue(other.exists());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(HandheldCommService.class.getName(), service.getComponent().getClassName());
        // The started service must also be declared in the manifest, or resolveService would
        // return null.
        assertNotNull(app.getPackageManager().resolveService(service, 0));
        // |= collects across every broadcast, so the two kinds may arrive in any order.
        boolean widgets = false, wallpaper = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            widgets |= sent.getComponent() != null
                    && sent.getComponent().getClassName().equals(ResizableWidgetProvider.class.getName());
            wallpaper |= "com.alrovik.moon.pro.android.action.MOON_UPDATE_ON_DEMAND".equals(sent.getAction());
        }
        assertTrue(widgets && wallpaper);
    }

    @Test
    public void notificationsOpenTheirScreenOrPointToTheBlockedSetting() throws Exception {
        start(launchIntent());
        drawer(R.id.menu_notifications);
        // With notifications enabled, the item opens the notification management screen.
        assertEquals("app.dravaza.notif.NotifMgmtActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(app.getSystemService(android.app.NotificationManager.class)).setNotificationsEnabled(false);
        drawer(R.id.menu_notifications);
        // Once the system blocks notifications, nothing is started; a dialog names the blocked
        // setting.
        assertNull(shadowOf(activity).getNextStartedActivity());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.notif_disabled_in_system, app.getString(R.string.app_name)),
                message.getText().toString());
    }

    /** A platform Geocoder that knows two Kyotos. */
    @Implements(Geocoder.class)
    public static class KyotoGeocoder {
        /**
         * Reporting a geocoder as present makes the app take the geocoder path.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (String region : new String[]{"Kyoto Prefecture", "Texas"}) {
                Address address = new Address(Locale.US);
                address.setLocality(name);
                address.setAdminArea(region);
                // found is empty only for the first address, which takes the Kyoto coordinates.
                address.setLatitude(found.isEmpty() ? 35.0116 : 32.1);
                address.setLongitude(found.isEmpty() ? 135.7681 : -95.3);
                found.add(address);
            }
            return found;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Any reverse lookup yields the first address, so its name becomes "Kyoto, Kyoto
            // Prefecture".
            return getFromLocationName("Kyoto", 1).subList(0, 1);
        }
    }

    @Test
    @Config(shadows = KyotoGeocoder.class)
    public void aPlaceFoundByNameBecomesTheActivePlace() throws Exception {
        // A device with GPS, started without the location permission: neither auto nor manual
        // location is ticked.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        // GPS is present but no permission is granted, so the location dialog starts with neither
        // mode ticked.
        start(launchIntent());
        PreferenceFragmentCompat settings = searchPlace("Kyoto");
        EditTextPreference placeName = settings.findPreference("placename");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking row 0 chooses the first address, the one in Kyoto Prefecture.
        choice.getListView().performItemClick(null, 0, 0);
        settle(() -> "Kyoto, Kyoto Prefecture".equals(String.valueOf(placeName.getSummary())));

        ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("GeoDialogFragment"))
                .getDialog().findViewById(R.id.positive_button).performClick();
        // The drawer's location item is titled with the confirmed place.
        settle(() -> "Kyoto, Kyoto Prefecture".equals(String.valueOf(
                ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.menu_location).getTitle())));
        // 35.0116 is the first address's latitude, now held by the location singleton.
        assertEquals(35.0116, DeviceLocation.getInstance(app).getLatitude(), 1e-3);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Kyoto"));
    }

    /** Searches the name from the location dialog; returns its settings once the list of places shows. */
    private PreferenceFragmentCompat searchPlace(String name) {
        // The drawer item shows the location dialog; idling lets its fragment commit.
        drawer(R.id.menu_location);
        shadowOf(Looper.getMainLooper()).idle();
        androidx.fragment.app.DialogFragment location = (androidx.fragment.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("GeoDialogFragment");
        // The dialog holds a single preference fragment as its first child.
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) location.getChildFragmentManager().getFragments().get(0);
        // Clicking the place name opens an edit-text dialog for typing.
        settings.findPreference("placename").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog typing = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) typing.findViewById(android.R.id.edit)).setText(name);
        // The positive button submits the name to the geocoder search.
        typing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The search runs in the background and offers both places.
        settle(() -> activity.getSupportFragmentManager().findFragmentByTag("geocode_dialog_1909575709") != null);
        // The list of places is the latest dialog when this returns.
        return settings;
    }

    @Test
    @Config(shadows = KyotoGeocoder.class)
    public void cancellingTheListOfPlacesEndsTheSearch() throws Exception {
        // A manual place exists first, so the settings start with coordinates that cancelling must
        // clear.
        setManualPlace("Oslo", 59.91, 10.75);
        start(launchIntent());
        // The latitude row is kept so its value can be checked after the cancel.
        CoordinatePreference latitude = searchPlace("Kyoto").findPreference("latitude");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // The settings hear that no place was picked and clear the typed coordinates.
        settle(() -> Float.isNaN(latitude.getCoordinate()));
    }

    @Test
    @Config(shadows = KyotoGeocoder.class)
    public void aListOfPlacesLeftOpenWhenTheProcessDiedClosesOnReturn() throws Exception {
        // Leaves the list of places open.
        start(launchIntent());
        searchPlace("Kyoto");
        // A new process starts without the search that built the list.
        ReflectionHelpers.setStaticField(GeocodeTaskFactory.GeocodeDialog.class, "pendingTask", null);
        // Recreating after the pending search was cleared is like returning in a fresh process.
        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The list fragment finds no search behind it and closes.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("geocode_dialog_1909575709"));
    }

    @Test
    @Config(shadows = KyotoGeocoder.class)
    public void aPlaceWithoutANameGetsItOnTheMainThread() throws Exception {
        // Oslo is set first, so the later reload changes the place.
        setManualPlace("Oslo", 59.91, 10.75);
        start(launchIntent());
        StringBuilder heard = new StringBuilder();
        // The listener records the name and whether it ran on the main looper.
        DeviceLocation.getInstance(app).addNameListener(name ->
                heard.append(name).append(Looper.myLooper() == Looper.getMainLooper() ? " on main" : " elsewhere"));
        // An empty name with Kyoto's coordinates makes the location look its name up.
        DeviceLocation.getPrefs(app).edit().putString("placename", "")
                .putString("latitude", "35.0116").putString("longitude", "135.7681").commit();
        DeviceLocation.reload(activity);
        settle(() -> heard.length() > 0);
        // The reverse lookup gives the first Kyoto, delivered on the main thread.
        assertEquals("Kyoto, Kyoto Prefecture on main", heard.toString());
    }

    @Test
    public void astroOptionsAboutAndSettingsOpen() throws Exception {
        // The about screen names the home screen app.
        ComponentName home = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        // A home activity with MAIN, HOME and DEFAULT in its filter, so the about screen has a
        // home app to name.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
        start(launchIntent());
        drawer(R.id.menu_astro_options);
        shadowOf(Looper.getMainLooper()).idle();
        // Astro options show as a fragment hosted inside a dialog fragment.
        assertTrue(hasChild("app.dravaza.AstroSettingsFragment"));

        drawer(R.id.menu_about);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hasChild("app.dravaza.AboutFragment"));

        drawer(R.id.menu_settings);
        org.robolectric.shadows.ShadowActivity.IntentForResult settings =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("app.dravaza.settings.MainSettings", settings.intent.getComponent().getClassName());
        // Settings are started for a result with request code 4.
        assertEquals(4, settings.requestCode);
    }

    /** Whether a dialog fragment of the activity hosts a fragment of the named class. */
    private boolean hasChild(String className) {
        // Only one level of nesting is searched: each top-level fragment's direct children.
        for (Fragment dialog : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment child : dialog.getChildFragmentManager().getFragments()) {
                if (child.getClass().getName().equals(className)) return true;
            }
        }
        return false;
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void purchaseCheckReachesWidgetsAndTheCrossPromo() throws Exception {
        // Installed from the store, so the promo has a store page to open.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        start(launchIntent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cross_promote).getVisibility());
        // The purchase check broadcast reports not purchased.
        assertFalse(lastCheckerResult());
        // Pausing and stopping before the flag changes means the check runs again on resume.
        controller.pause().stop();

        BillingHelper.setPurchasedForTest(true);
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Once purchased, the promotion is hidden and the broadcast reports true.
        assertEquals(View.GONE, activity.findViewById(R.id.cross_promote).getVisibility());
        assertTrue(lastCheckerResult());
    }

    private boolean lastCheckerResult() {
        // The last broadcast carrying the extra wins; with none, assertNotNull fails the test.
        Boolean result = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.hasExtra("checkerResult")) result = sent.getBooleanExtra("checkerResult", false);
        }
        assertNotNull(result);
        return result;
    }

    @Test
    public void backClosesDrawerSearchEclipsePanelAndZoomInThatOrder() throws Exception {
        start(launchIntent());
        // Opens in order map, calendar, eclipses, search and drawer, so back must undo them in
        // reverse.
        navigate(R.id.menu_map);
        settle(() -> text(R.id.phase_descr).startsWith("Center of view"));
        navigate(R.id.menu_calendar);
        settle(() -> activity.getDisplayMode() == 1);
        navigate(R.id.menu_eclipses);
        shadowOf(Looper.getMainLooper()).idle();
        SearchView search = (SearchView) appBar().getMenu().findItem(R.id.menu_search).getActionView();
        search.setIconified(false);
        androidx.drawerlayout.widget.DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation, so it is open at once.
        drawer.openDrawer(android.view.Gravity.START, false);

        pressBack();
        // computeScroll stands in for the frames that run the drawer's slide.
        settle(() -> {
            // Each call advances the slide by one step until the drawer reports closed.
            drawer.computeScroll();
            return !drawer.isDrawerOpen(android.view.Gravity.START);
        });
        pressBack();
        // The second back collapses the search field.
        assertTrue(search.isIconified());
        pressBack();
        // The third back pops the eclipse fragment.
        assertNull(topFragment());
        pressBack();
        // The fourth back leaves the calendar for mode 0.
        settle(() -> activity.getDisplayMode() == 0);
        pressBack();
        // The fifth back leaves the map, so the centre-of-view line goes away.
        settle(() -> !text(R.id.phase_descr).startsWith("Center of view"));
        pressBack();
        // With nothing left to close, the final back finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
