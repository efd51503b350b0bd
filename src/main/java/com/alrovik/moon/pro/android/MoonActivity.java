/*
 * Runs the main moon screen: a GLSurfaceView driven by a MoonRenderer draws the moon, while
 * touches, gestures and menus change its phase, tilt, rotation and zoom, and text panels show the
 * time, phase, nearby new or full moons, eclipse stages and moonrise and moonset. The displayed
 * time is held in selectedTime, where 0 means live. Changes reach the screen through MoonPhaser
 * threads, which step the renderer every 20 ms, and through TextUpdateTask, which builds the
 * strings that updateTextPanels lays out. Calendar and data views slide in beside the moon through
 * showSecondary and hideSecondary. Setup waits for the first layout pass, after which onPostLayout
 * replays the launch intent through onNewIntent.
 */
package com.alrovik.moon.pro.android;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.collection.LongSparseArray;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.transition.Fade;
import androidx.transition.Slide;
import androidx.transition.Transition;

import app.dravaza.AboutFragment;
import app.dravaza.AstroSettingsFragment;
import app.dravaza.CalendarView;
import app.dravaza.DataView;
import app.dravaza.DateTimeDialog;
import app.dravaza.HandheldApp;
import app.dravaza.MoonRenderer;
import app.dravaza.map.MoonTileFactory;
import app.dravaza.map.PlaceDetailsDialog;
import app.dravaza.map.PlaceSearchAdapter;
import app.dravaza.notif.EclipseNotifier;
import app.dravaza.notif.NotifMgmtActivity;
import dev.raltelio.alarm.AlarmUtils;
import app.dravaza.settings.LocationSettingsFragment;
import app.dravaza.settings.MainSettings;
import app.eclipse.EclipseFragment;
import app.eclipse.EclipseViewModel;
import app.moon.MoonGraphics;
import app.moon.MoonText;
import app.share.ShareImageTask;
import elnorex.ElnoRexFragment;


import com.alrovik.moon.android.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import app.bitmap.BitmapFileCache;
import app.bitmap.MiscUtils;
import app.bitmap.PrefsWrapper;
import app.bitmap.SimpleAnimatorListener;
import app.gl.GridPolyhedron;
import app.moonphase.Almanac;
import app.moonphase.AstroEvent;
import app.moonphase.Eclipse;
import app.moonphase.MoonPhase;
import app.moonphase.MoonPhase2;
import app.time.LocationMath;
import app.time.TimeFormatter;
import app.ui.MessageDialogBuilder;
import app.ui.OnToggleListener;
import dev.raltelio.BaseApplication;
import dev.raltelio.PermissionRequestor;
import dev.raltelio.geo.DeviceLocation;
import dev.raltelio.geo.LocationUtils;
import dev.raltelio.geo.NamedPlace;
import dev.raltelio.ui.BaseAboutFragment;
import dev.raltelio.ui.GeoDialogFragment;
import dev.raltelio.ui.ZoomControl;
import name.raltelio.common.LicenseChecker;
import name.raltelio.common.billing.BillingHelper;
import screen.ScreenMetrics;

/**
 * The activity is its own listener for GL tile progress, drawer and bottom-bar navigation, place
 * and place-name updates, touches on the GL view and zoom-control toggles, so each of these
 * callbacks runs code in this class.
 */
public class MoonActivity extends AppCompatActivity implements GridPolyhedron.ProgressListener,
															 NavigationView.OnNavigationItemSelectedListener,
															 BottomNavigationView.OnNavigationItemSelectedListener,
															 HandheldApp.ActivityHost,
															 LocationUtils.OnPlaceListener,
															 View.OnTouchListener,
															 OnToggleListener,
															 LocationUtils.OnNameResolvedListener {

	private static final String TAG = "MoonActivity";

	/**
	 * onCreate turns these actions into extras: the calendar and data actions pick a display mode
	 * and the map action sets a magnification of 35 with no spin. The share action is kept and
	 * checked in finishLoad once the renderer is active.
	 */
	public static final String ACTION_CALENDAR = "com.alrovik.moon.pro.android.ACTION_CALENDAR";
	public static final String ACTION_SHARE = "com.alrovik.moon.pro.android.ACTION_SHARE";
	public static final String ACTION_MAP = "com.alrovik.moon.pro.android.ACTION_MAP";
	public static final String ACTION_DATA = "com.alrovik.moon.pro.android.ACTION_DATA";

	/**
	 * displayMode also holds two values below these: -1 while a secondary-view animation runs and
	 * -2 before any mode has been set. Checks such as prevMode <= MODE_PHASE depend on both
	 * sentinels being below MODE_PHASE.
	 */
	private static final int MODE_PHASE = 0;
	private static final int MODE_CALENDAR = 1;
	private static final int MODE_DATA = 2;
	/**
	 * Milliseconds a kept-running TextUpdateTask sleeps between recalculations, so its texts are
	 * rebuilt about ten times a second during a drag or animation.
	 */
	private static final long POLL_INTERVAL = 100;

	private static final BaseApplication.LoggingConfig debugFlags = BaseApplication.debugState;
	/**
	 * Created lazily by getLogger; animatePhase increments it for each MoonPhaser it starts and
	 * the phaser decrements it when it ends, so isIdle is true when no phase animation is pending.
	 */
	private static UpdateCounter logger;
	/**
	 * Static, so the changelog dialog in showStartupDialogs appears at most once per process even
	 * when the activity is recreated.
	 */
	private static boolean changelogShown;
	/**
	 * Static, so onPlaceUpdated shows its place toast only when the location differs from the last
	 * one announced, including across recreations.
	 */
	private static Location lastLocation;
	/**
	 * Stays null until onResume first sees an inverted axis; 'x' wins when both axes are inverted.
	 * Nothing clears it afterward, so once set the invert button stays visible and toggles that
	 * axis.
	 */
	private static Character invertAxis;
	/**
	 * Set by touch-down, setTimeAndAnimate, onStop and screen-off so that running MoonPhaser loops
	 * end at their next step; a new phaser clears it when it starts. It is volatile because phaser
	 * threads read it while the UI thread writes it.
	 */
	private static volatile boolean stopRequested;
	/** The most recently started MoonPhaser; older phasers end when they see another here. */
	private volatile MoonPhaser activePhaser;

	public CalendarView calendarView;
	public DataView dataView;
	private boolean hasBottomNav;
	private PrefsWrapper prefs;
	private Resources resources;
	private DisplayMetrics displayMetrics;

	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	private boolean touchActive;
	/**
	 * Last pointer position, used as the anchor for the next scroll delta. A value of -1, set when
	 * a zoomed touch ends, makes onScroll skip its spin or phase step until a new anchor is set.
	 */
	private float touchDownX;
	private float touchDownY;
	private boolean multiTouch = false;
	/**
	 * Last pointer count seen by onTouch. TextUpdateTask reads it and only compares date keys and
	 * plays haptic ticks when it is exactly 1.
	 */
	private int pointerCount = 0;
	/**
	 * Radius in pixels of the moon disk used for hit-testing and unprojection; 0 until updateScale
	 * first runs, which onTouch forces on the first touch.
	 */
	private int touchRadius = 0;
	/**
	 * Once the renderer shows an eclipse during a drag this stays set until the finger lifts, so
	 * the reversed, slowed phase drag does not switch back mid-gesture.
	 */
	private boolean flipSpin = false;

	private final GestureDetector.OnGestureListener gestureListener = new MoonGestureListener();

	private AnimatorSet moonAnimator = null;
	private AnimatorSet secondaryAnimator = null;
	/**
	 * Smoothed per-step rotation written by applySpin, which runs on the UI thread and on SpinTask
	 * threads, so the fields are volatile. onFling starts a SpinTask from these values.
	 */
	private volatile float spinVelocityX = 0;
	private volatile float spinVelocityY = 0;
	/**
	 * System animator duration scale, read on every resume. When it is 0, setTimeAndAnimate sets
	 * the new time at once instead of animating the phase.
	 */
	private float animatorScale;
	/**
	 * True when the larger screen dimension is over 580 dp. Large screens keep the moon visible
	 * beside the calendar or data view; smaller ones give the secondary view the whole content
	 * area.
	 */
	private boolean largeScreen;
	/**
	 * targetScale and offsetTarget are computed in updateViewLayout on large screens only. They
	 * give the moon's scale and renderer offset while a calendar or data view shares the screen.
	 */
	private float targetScale;
	private PointF offsetTarget;
	/**
	 * Each component is 1 or -1 from the view_invert preferences. It multiplies touch coordinates,
	 * drag directions and tilt so gestures match the mirrored drawing.
	 */
	private Point viewInversion = new Point(1,1);

	/**
	 * Coroutine Job passed to PlaceDetailsDialog and cancelled in onDestroy, so work started under
	 * it ends with the activity.
	 */
	private final Job scope = JobKt.Job(null);
	private MenuItem returnMenuItem;
	private MenuItem layersMenuItem;
	private MenuItem searchMenuItem;
	private MenuItem allLayersMenuItem;
	private MenuItem dateMenuItem;
	private MenuItem locationMenuItem;
	private Menu activeMenu;
	/**
	 * Starts at -2 so the first setDisplayMode call animates with a duration of 0.
	 */
	private int displayMode = -2;
	private Menu navigationMenu;
	/**
	 * Month the calendar was swiped to, or 0 if none. syncCalendarView applies it only when
	 * positive, and animatePhase resets it when the new time is within five minutes of the current
	 * target.
	 */
	private long displayedMonth = 0;
	private boolean isWide;
	private boolean landscape;
	private boolean redFilter;
	private boolean cheesyTheme;
	private int textColorPrimary;
	private int textColorSecondary;
	/**
	 * These three are set together by applyLocationExtra before it overrides the device place with
	 * one from an intent, and onDestroy restores them. Because they are set together, a non-null
	 * previousPlace means both saved flags are non-null for unboxing.
	 */
	private NamedPlace previousPlace;
	private Boolean savedAutoLocation;
	private Boolean savedManualLocation;
	/**
	 * Text shown in the rise/set view when no location is known; null when onStart finds a
	 * location, permission or blank-location preference.
	 */
	private String locationPrompt = null;
	private SearchView searchView;
	private MoonTileFactory mapLayers;
	private EclipseViewModel viewModel;
	private FragmentManager.OnBackStackChangedListener backStackListener;
	/**
	 * Kept-running TextUpdateTask created on the first scroll of a drag and finished and cleared
	 * when the touch ends.
	 */
	private TextUpdateTask scrollTask;

	// view holders
	private MoonRenderer renderer;
	private ViewGroup glContainer = null;
	private GLSurfaceView glView = null;
	private FrameLayout secondaryContent = null;
	private ZoomControl zoomControl;
	private DrawerLayout drawerLayout;
	private RelativeLayout contentArea;
	private NavigationView navigationView;

	// info views
	private Toolbar toolbar;
	private ConstraintLayout topTextPanel;
	private ConstraintLayout bottomTextPanel;
	private RelativeLayout.LayoutParams secondaryLayoutParams;
	private ImageView invertButton;
	private TextView phaseDescription;
	private TextView displayTimeView;
	private TextView lastSyzygyView;
	private TextView nextSyzygyView;
	private TextView riseSetView;

	// chrome elements
	private ProgressBar progressBar;
	private ImageView offlineIcon;

	// cached info
	private final MenuItem[] layerMenuItems = new MenuItem[6];
	/**
	 * 0 means live, so getTargetTime returns the clock. It is volatile because TextUpdateTask and
	 * MoonPhaser threads read it through getTargetTime.
	 */
	private volatile long selectedTime = 0;
	/**
	 * Both times are written by TextUpdateTask formatters on a worker thread and read by the click
	 * handlers, which jump the display to them.
	 */
	private long nextSyzygyTime;
	private long lastSyzygyTime;

	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (debugFlags.enabled) Log.d(TAG, "Received intent " + intent);

			String action = intent.getAction();
			// The GL view was removed on screen-off, so it is rebuilt here, and a live display is
			// moved to the current time.
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				createGlView();
				if (isLive()) setTimeAndAnimate(System.currentTimeMillis());
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				// Removing the view and clearing the field stops drawing while the screen is off;
				// other code checks glView for null before using it.
				glContainer.removeView(glView);
				stopRequested = true;
				glView = null;
			}
		}
	};

	public static byte[] keyBytes = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

	/**
	 * Singleton billing helper; onDestroy disposes it.
	 */
	private final BillingHelper purchaseHelper = BillingHelper.getInstance();
	/** Listener for result of purchase callback */
	private final LicenseChecker.Callback purchaseListener =
			new CheckerCallback(this, purchaseHelper, this);

	/** Refreshes the display every minute */
	private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a live display follows the clock. The return icon is redrawn on every tick so
			// its hands show the current time.
			if (isLive()) {
				new TextUpdateTask(MoonActivity.this).execute(false);
			}
			updateDynamicIcons();
		}
	};

	/** A Runnable to set the texts in the GUI info views */
	private final Runnable displayUpdater = this::refreshDisplay;

	/** Shows the detail view for an eclipse selected elsewhere */
	private final Observer<? super Eclipse> eclipseObserver = this::showElnoRex;

	private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			// A global layout listener fires on every layout pass, so it removes itself first to
			// make onPostLayout run only once.
			contentArea.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			onPostLayout();
		}
	};

	public MoonActivity() {
		super();
	}

	/** Counts display updates still to be drawn; idle when none is pending. */
	public static final class UpdateCounter {
		private final AtomicInteger count = new AtomicInteger();

		public void increment() { count.incrementAndGet(); }

		public void decrement() { count.decrementAndGet(); }

		public boolean isIdle() { return count.get() == 0; }
	}

	/**
	 * Returns the same lazily created instance as getLogger.
	 */
	public static UpdateCounter getUpdateCounter() {
		return getLogger();
	}

	/**
	 * Always reports active.
	 */
	@Override
	public boolean isActive() {
		return true;
	}

	/**
	 * Called by the renderer's location math; requests a redraw, and the NullPointerException
	 * catch covers glView being null after screen-off.
	 */
	@Override
	public void onResult(LocationMath.ResultStatus status) {
		try { glView.requestRender(); }
		catch (NullPointerException e) { /* ignore */ }
	}

	/**
	 * Builds the app bar and its layer submenu. Map support level below 2 hides search and layers;
	 * above 1 sets up search and tints each layer item with its colour and current MoonTileFactory
	 * flag.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (debugFlags.enabled) Log.d(TAG, "onCreateOptionsMenu");
		getMenuInflater().inflate(R.menu.menu_app_bar, menu);
		returnMenuItem = menu.findItem(R.id.menu_return);
		layersMenuItem = menu.findItem(R.id.menu_layers);

		searchMenuItem = menu.findItem(R.id.menu_search);
		if (HandheldApp.getMapSupportLevel(resources) < 2) {
			searchMenuItem.setVisible(false);
			layersMenuItem.setVisible(false);
		} else {
			searchView = (SearchView) searchMenuItem.getActionView();
			if (searchView != null) {
				// The search field is capped at both a fraction of the screen and the width left
				// after three icons. With a 1080-pixel width, a denominator of 2 and 144-pixel
				// icons, that is min(540, 1080 - 432) = 540.
				searchView.setMaxWidth(Math.min(displayMetrics.widthPixels / resources.getInteger(R.integer.search_width_denominator),
												displayMetrics.widthPixels - (int)(resources.getDimensionPixelSize(R.dimen.app_bar_icon_width) * 3.0f)));
				// One adapter serves as the suggestion source, the suggestion-click listener and
				// the query listener.
				PlaceSearchAdapter suggestionsAdapter = new PlaceSearchAdapter(this);
				searchView.setSuggestionsAdapter(suggestionsAdapter);
				searchView.setOnSuggestionListener(suggestionsAdapter);
				searchView.setOnQueryTextListener(suggestionsAdapter);
			}
		}

		if (HandheldApp.getMapSupportLevel(resources) > 1) {
			allLayersMenuItem = menu.findItem(R.id.menu_layer_all);
			// Make "All Layers" text bold
			SpannableString allLayersTitle =
					new SpannableString(allLayersMenuItem.getTitle().toString());
			allLayersTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, allLayersTitle.length(), 0);
			allLayersMenuItem.setTitle(allLayersTitle);

			Menu layerMenu = layersMenuItem.getSubMenu();
			// Walks the submenu from its last entry down to index 3 and stores each in slot i - 3,
			// so a nine-entry submenu fills slots 5 to 0; the first three entries are skipped.
			for (int i = layerMenu.size() - 1; i > 2; --i)
				layerMenuItems[i - 3] = layerMenu.getItem(i);

			// tintMenuItem returns the item, so each call chains straight into setting the checked
			// state from the layer flags kept by MoonTileFactory.
			tintMenuItem(layerMenuItems[0], 0xFFFFFF40).setChecked(mapLayers.getCraters());
			tintMenuItem(layerMenuItems[1], 0xFF80A0FF).setChecked(mapLayers.getSeas());
			tintMenuItem(layerMenuItems[2], 0xFFFFFFFF).setChecked(mapLayers.getMountains());
			tintMenuItem(layerMenuItems[3], 0xFF40FF40).setChecked(mapLayers.getValleys());
			tintMenuItem(layerMenuItems[4], 0xFFFF2020).setChecked(mapLayers.getLandingSites());
			tintMenuItem(layerMenuItems[5], 0xFF00FFFF).setChecked(mapLayers.getOtherFeatures());
		}

		// The return item now exists, so the clock face can be drawn on it.
		updateDynamicIcons();

		MenuItem about = menu.findItem(R.id.menu_about);
		if (about != null) {
			about.setTitle(getString(R.string.pref_about_title,
									 getString(R.string.app_name)));
		}

		return true;
	}

	/**
	 * Work here is limited to what needs no view sizes: theme, view lookup, listeners, GL view and
	 * intent extras. The rest waits for onPostLayout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (debugFlags.enabled) Log.d(TAG, "onCreate");

		// Retrieve resources
		ScreenMetrics helper = ScreenMetrics.from(this);
		displayMetrics = getResources().getDisplayMetrics();
		prefs = new PrefsWrapper(this);

		resources = getResources();
		isWide = resources.getBoolean(R.bool.is_wide);
		landscape = helper.getWidth() > helper.getHeight();
		super.onCreate(savedInstanceState);

		// Remembered so onStart can recreate the activity when the cheese preference has changed
		// since this point.
		cheesyTheme = MoonGraphics.Companion.isCheeseEnabled(prefs);
		Resources.Theme theme = getTheme();
		// Styles are applied to the theme before setContentView, so views inflated from the layout
		// pick up the red, cheesy or normal look.
		if (prefs.getBoolean("red_filter", false)) {
			redFilter = true;
			theme.applyStyle(R.style.RedFilter, true);
			textColorPrimary = resources.getColor(R.color.red_text_primary);
			//noinspection deprecation
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) textColorSecondary = resources.getColor(R.color.red_text_secondary);
		} else {
			redFilter = false;
			if (cheesyTheme) {
				theme.applyStyle(R.style.Cheesy, true);
				//noinspection deprecation
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) textColorSecondary = resources.getColor(R.color.theme_cheesy);
			} else {
				theme.applyStyle(R.style.MoonActivity, true);
				//noinspection deprecation
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) textColorSecondary = resources.getColor(R.color.theme_accent);
			}
			textColorPrimary = Color.WHITE;
		}

		// Fetched again after the theme styles are applied, before the themed colour lookup.
		resources = getResources();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			textColorSecondary = resources.getColor(R.color.clickable_text, theme);

		setContentView(R.layout.main_activity);
		contentArea = (RelativeLayout) findViewById(R.id.main_content_area);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		navigationView = (NavigationView) findViewById(R.id.navigation_view);
		topTextPanel = (ConstraintLayout) findViewById(R.id.top_text);
		bottomTextPanel = (ConstraintLayout) findViewById(R.id.bottom_text);
		phaseDescription = (TextView) findViewById(R.id.phase_descr);
		displayTimeView = (TextView) findViewById(R.id.display_time);
		lastSyzygyView = (TextView) findViewById(R.id.last_syzygy);
		nextSyzygyView = (TextView) findViewById(R.id.next_syzygy);
		riseSetView = (TextView) findViewById(R.id.rise_set);
		secondaryContent = (FrameLayout) findViewById(R.id.secondary_content);
		calendarView = (CalendarView) findViewById(R.id.calendar_tab);
		dataView = (DataView) findViewById(R.id.data_tab);
		offlineIcon = (ImageView) findViewById(R.id.offline);
		offlineIcon.setColorFilter(textColorSecondary);

		// On layouts that are not wide, the rise/set text gets 60 percent of the bottom row and
		// the next-syzygy text 40 percent.
		if (!resources.getBoolean(R.bool.is_wide)) {
			ConstraintSet layoutSet = new ConstraintSet();
			layoutSet.clone(bottomTextPanel);
			layoutSet.setHorizontalWeight(R.id.rise_set, 0.6f);
			layoutSet.setHorizontalWeight(R.id.next_syzygy, 0.4f);
			layoutSet.applyTo(bottomTextPanel);
		}

		zoomControl = (ZoomControl) findViewById(R.id.zoom_control);
		// Zoom buttons report to onToggled. Auto-dismiss is off because updateMenuState shows and
		// hides the control itself.
		zoomControl.setZoomListener(this);
		zoomControl.setAutoDismiss(false);
		toolbar = (Toolbar) findViewById(R.id.app_bar);
		toolbar.setTitleMarginStart(0);
		toolbar.setTitleMarginEnd(0);
		toolbar.setContentInsetStartWithNavigation(0);
		setSupportActionBar(toolbar);
		invertButton = (ImageView) findViewById(R.id.inverted);
		invertButton.setOnClickListener(this::onInvertClick);

		NavigationView navView = (NavigationView) findViewById(R.id.navigation_view);
		navView.setNavigationItemSelectedListener(this);
		navigationMenu = navView.getMenu();
		dateMenuItem = navigationMenu.findItem(R.id.menu_date_time);
		locationMenuItem = navigationMenu.findItem(R.id.menu_location);
		// When the package name equals this string, the upsell entry is removed from the drawer.
		if (getPackageName().equals("com.alrovik.moon.pro.android")) {
			navigationMenu.removeItem(R.id.menu_upsell);
		}

		BottomNavigationView bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_nav);
		// Without a bottom bar the drawer header is hidden; with one, the action bar gets a home
		// indicator tinted with the primary text colour.
		if (bottomNavigation == null) {
			navView.getHeaderView(0).setVisibility(View.GONE);
		} else {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				Drawable navIcon = DrawableCompat.wrap(ResourcesCompat.getDrawable(resources,
																  R.drawable.ic_menu_white_24dp,
																  theme));
				DrawableCompat.setTint(navIcon, textColorPrimary);
				actionBar.setHomeAsUpIndicator(navIcon);
			}
		}

		// The eclipse LiveData is tied to this activity's lifecycle; each new value opens the
		// detail view through showElnoRex.
		viewModel = new ViewModelProvider(this).get(EclipseViewModel.class);
		viewModel.getCurrentEclipse().observe(this, eclipseObserver);

		Configuration config = resources.getConfiguration();
		// Stored only once, from the first configuration seen, and not updated later.
		if (!prefs.contains("non_touchscreen"))
			prefs.putValue("non_touchscreen", config.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH);
		if (debugFlags.enabled) {
			Log.v(TAG, "Display: " + displayMetrics.widthPixels / displayMetrics.density + "dp x "
											 + displayMetrics.heightPixels / displayMetrics.density + "dp");
			Log.v(TAG, "Screen: "  + config.screenWidthDp + "dp x " + config.screenHeightDp + "dp");
		}
		// Compares the larger of the two dp dimensions, so the result is the same in either
		// orientation.
		largeScreen = Math.max(config.screenWidthDp, config.screenHeightDp) > 580;

		// Screens under 360 dp tall hide the ad container and use the drawer for mode items even
		// if the layout has a bottom bar.
		if (config.screenHeightDp < 360) {
			findViewById(R.id.ad_container).setVisibility(View.GONE);
			hasBottomNav = false;
		} else {
			hasBottomNav = bottomNavigation != null;
		}

		// activeMenu points at whichever menu holds the mode items; setMenuItemChecked uses it.
		// With a bottom bar, the main group is removed from the drawer so items are not shown
		// twice.
		if (hasBottomNav) {
			activeMenu = bottomNavigation.getMenu();
			bottomNavigation.setOnNavigationItemSelectedListener(this);
			navView.getMenu().removeGroup(R.id.main_nav);
		} else {
			activeMenu = navView.getMenu();
			if (bottomNavigation != null)
				bottomNavigation.setVisibility(View.GONE);
		}

		// Holds the map layer visibility flags that the layer menu reads and sets.
		mapLayers = new MoonTileFactory(this, null, 0f);
		progressBar = (ProgressBar) findViewById(R.id.progress);

		// Listen for certain info views
		phaseDescription.setOnClickListener(this::onPhaseClick);
		displayTimeView.setOnClickListener(this::onDisplayTimeClick);
		lastSyzygyView.setOnClickListener(this::onLastSyzygyClick);
		nextSyzygyView.setOnClickListener(this::onNextSyzygyClick);

		// Configure the GL view
		renderer = new MoonRenderer(this, this);
		// The renderer must exist before createGlView, because setRenderer is called there.
		createGlView();

		gestureDetector = new GestureDetector(this, gestureListener);
		scaleDetector = new ScaleGestureDetector(this, new ScaleListener());

		registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

		Intent i = getIntent();
		String action = i.getAction();
		// Saved state is copied into the intent so onPostLayout restores it through onNewIntent.
		// Otherwise the action selects the starting mode, or the map magnification and zero spin.
		if (savedInstanceState != null) {
			i.putExtras(savedInstanceState);
		} else if (ACTION_CALENDAR.equals(action)) {
			i.putExtra("display_mode", MODE_CALENDAR);
		} else if (ACTION_DATA.equals(action)) {
			i.putExtra("display_mode", MODE_DATA);
		} else if (ACTION_MAP.equals(action)) {
			i.putExtra("com.alrovik.moon.pro.android.magnification", 35f)
			 .putExtra("com.alrovik.moon.pro.android.spin_x", 0f)
			 .putExtra("com.alrovik.moon.pro.android.spin_y", 0f);
		} else {
			i.putExtra("display_mode", MODE_PHASE);
		}
		// The original action is kept as an extra so finishLoad can act on it after the renderer
		// becomes active.
		i.putExtra("com.alrovik.moon.pro.android.action", action);
		setIntent(i);

		// Defer additional startup until layout is complete
		contentArea.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	@Override
	public void onDestroy() {
		if (debugFlags.enabled) Log.d(TAG, "onDestroy");

		if (screenReceiver != null) unregisterReceiver(screenReceiver);

		if (purchaseHelper != null) purchaseHelper.dispose();
		// Cancels the coroutine Job passed to place dialogs.
		scope.cancel(null);
		if (previousPlace != null) {
			DeviceLocation.getInstance(this).setPlace(previousPlace, true);
			DeviceLocation.getPrefs(this).edit()
				 .putBoolean("location_auto", savedAutoLocation)
				 .putBoolean("location_manual", savedManualLocation)
				 .apply();
		}

		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (debugFlags.enabled) Log.d(TAG, "onNewIntent, intent=" + intent);

		Bundle extras = (intent == null) ? null : intent.getExtras();
		if (extras == null) {
			return;
		}

		long eclipsePeak = extras.getLong("com.alrovik.moon.pro.android.eclipse_peak_time", 0);
		if (eclipsePeak > 0) {
			eclipseObserver.onChanged(Eclipse.eclipseAt(eclipsePeak, true));
			return;
		}

		// A missing time extra gives 0, which setTime stores as 0, which means live.
		setDisplayedTime(extras.getLong("name.raltelio.common.date_time_value", 0));
		applyLocationExtra(extras);

		displayedMonth = extras.getLong("com.alrovik.moon.pro.android.displayed_month", 0);
		// Everything below needs both the renderer and a GL view.
		if (glView == null || renderer == null) return;

		// Animation time scales with the zoom change, with 1500 ms as the minimum: a zoom extra of
		// 6 gives a scale of 7, and from scale 1 that is 6 × 500 = 3000 ms.
		if (extras.containsKey("com.alrovik.moon.pro.android.zoom")) {
			// Animate to new location
			PointF spin = new PointF(extras.getFloat("com.alrovik.moon.pro.android.spin_x", 0.0f),
									 extras.getFloat("com.alrovik.moon.pro.android.spin_y", 0.0f));
			float scale = extras.getFloat("com.alrovik.moon.pro.android.zoom", 2.0f) + 1;
			int duration = (int)Math.max(1500, Math.abs(scale - renderer.getScale())*500);
			animateMoon2(null, spin, scale, duration);
		} else {
			// Without a zoom extra the angles and magnification are set at once; a missing
			// magnification becomes 0.
			renderer.setAngleX(extras.getFloat("com.alrovik.moon.pro.android.spin_x", 0.0f));
			renderer.setAngleY(extras.getFloat("com.alrovik.moon.pro.android.spin_y", 0.0f));
			renderer.setMagnification(extras.getFloat("com.alrovik.moon.pro.android.magnification", 0.0f));
			if (searchView != null) {
				searchView.clearFocus();
				if (extras.containsKey("com.alrovik.moon.pro.android.place_name")) {
					// Fills the search box with the place name without submitting it.
					searchView.setQuery(extras.getCharSequence("com.alrovik.moon.pro.android.place_name", searchView.getQuery()), false);
				}
			}

			int newMode = extras.getInt("display_mode", MODE_PHASE);
			setDisplayMode(newMode);

			String action = extras.getString("com.alrovik.moon.pro.android.action");
			// A background thread polls until the renderer reports active, then finishLoad runs on
			// the UI thread.
			new Thread(() -> waitAndApplyIntent(newMode, action)).start();
		}
	}

	/**
	 * Under the red filter, the green and blue channels are cleared and the red channel's top bit
	 * and full alpha are forced on: 0xFF40FF40 becomes 0xFFC00000 and 0xFFFFFFFF becomes
	 * 0xFFFF0000.
	 */
	private MenuItem tintMenuItem(MenuItem item, int tint) {
		if (redFilter) tint = tint & ~0xFFFF | 0xFF800000;
		SpannableString title = new SpannableString(item.getTitle().toString());
		title.setSpan(new ForegroundColorSpan(tint), 0, title.length(), 0);
		item.setTitle(title);

		return item;
	}

	/**
	 * Jumps to a time without animation: the time is stored, a one-shot text update runs, and the
	 * tilt is set straight to the rotation computed for the new time and current location.
	 */
	private void setDisplayedTime(long time) {
		if (debugFlags.enabled) Log.d(TAG, "setDisplayedTime: target = " + new Date(time));
		setTime(time);
		new TextUpdateTask(this).execute(false);

		if (glView != null && renderer != null) {
			Location location = DeviceLocation.getInstance(this).getLocation();
			MoonPhase basicEphem = new MoonPhase(getTargetTime(), location);
			changeTilt(basicEphem.rotationFor(this, location) - renderer.getTilt());
		}
	}

	@Override
	public void onPlaceUpdated(NamedPlace newLocation) {
		if (debugFlags.enabled)
			Log.d(TAG, "onLocationChanged() called with: newLocation = [" + newLocation + "]");
		if (!newLocation.isSameLocation(lastLocation)) {
			lastLocation = newLocation.getLocation();
			if (!redFilter
				&& !isFinishing()
				&& newLocation.hasLocation()) {
				BaseApplication.makeToastText(this,
									  LocationUtils.describePlace(this, newLocation, null),
									  Toast.LENGTH_LONG)
						   .show();
			}
		}

		String displayName;
		if (newLocation.hasLocation()) {
			displayName = newLocation.resolveName(this, false);
			// A located place with no resolved name falls back to the generic my-location label.
			if (TextUtils.isEmpty(displayName)) displayName = getString(R.string.my_location);
		} else {
			displayName = getString(R.string.no_location);
		}
		locationMenuItem.setTitle(displayName);
		if (displayMode == MODE_DATA) {
			dataView.onPlaceUpdated(newLocation);
		}
		setDisplayedTime(getTargetTime());
	}

	/**
	 * Show the resolved name of the active place.
	 *
	 * @param geocoderResult The name of the active place
	 */
	@Override
	public void onNameResolved(String geocoderResult) {
		locationMenuItem.setTitle(geocoderResult);
	}

	@Override
	public void onPause() {
		if (debugFlags.enabled) Log.d(TAG, "onPause");
		if (glView != null) glView.onPause();
		if (renderer != null) renderer.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		if (debugFlags.enabled) Log.d(TAG, "onResume");
		super.onResume();
		animatorScale = Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f);

		boolean invertX = prefs.getBoolean("view_invert_h", false);
		boolean invertY = prefs.getBoolean("view_invert_v", false);
		int viewInversionX = invertX ? -1 : 1;
		int viewInversionY = invertY ? -1 : 1;
		// Only a vertical flip changes the offsets that updateViewLayout computes.
		boolean layoutChanged = viewInversionY != viewInversion.y;

		if (viewInversionX != viewInversion.x) {
			Bundle oldState = new Bundle();

			// The horizontal angle is stored negated, so the rebuilt renderer faces the same way
			// in the mirrored view; offsets and scale are carried over unchanged.
			oldState.putFloat("com.alrovik.moon.pro.android.spin_x", -renderer.getAngleX());
			oldState.putFloat("com.alrovik.moon.pro.android.spin_y", renderer.getAngleY());
			oldState.putFloat("com.alrovik.moon.pro.android.offset_x", renderer.getOffsetX());
			oldState.putFloat("com.alrovik.moon.pro.android.offset_y", renderer.getOffsetY());
			oldState.putFloat("com.alrovik.moon.pro.android.scale", renderer.getScale());

			glContainer.removeView(glView);
			renderer = new MoonRenderer(this, this);
			renderer.setOffsetX(oldState.getFloat("com.alrovik.moon.pro.android.offset_x", 0));
			renderer.setOffsetY(oldState.getFloat("com.alrovik.moon.pro.android.offset_y", 0));
			renderer.setAngleX(oldState.getFloat("com.alrovik.moon.pro.android.spin_x", 0));
			renderer.setAngleY(oldState.getFloat("com.alrovik.moon.pro.android.spin_y", 0));
			renderer.setScale(oldState.getFloat("com.alrovik.moon.pro.android.scale", 1));
			createGlView();
		}

		// The calendar is refreshed when either axis changed.
		if (calendarView != null
			&& (viewInversionX != viewInversion.x || viewInversionY != viewInversion.y))
			calendarView.refresh();

		viewInversion = new Point(viewInversionX, viewInversionY);

		if (layoutChanged) updateViewLayout();
		// When both axes are inverted, 'x' is chosen.
		if (viewInversion.x < 0) {
			invertAxis = 'x';
		} else if (viewInversion.y < 0) {
			invertAxis = 'y';
		}
		if (invertAxis == null) {
			invertButton.setVisibility(View.GONE);
		} else {
			invertButton.setVisibility(View.VISIBLE);
			if (viewInversion.x < 0 || viewInversion.y < 0) {
				invertButton.setImageResource(R.drawable.ic_invert_moon_white_24dp_enabled);
			} else {
				invertButton.setImageResource(R.drawable.ic_invert_moon_white_24dp_disabled);
			}
		}

		// The renderer resumes before the GL view restarts its thread and draws.
		if (renderer != null) renderer.onResume(this);

		// Start GL rendering thread
		if (glView != null) {
			glView.onResume();
			glView.requestRender();
		}

		// Return to live time if the displayed time is within the current hour
		if (MiscUtils.floorToUnit(getTargetTime(), 3600) == MiscUtils.floorToUnit(System.currentTimeMillis(), 3600)) {
			selectedTime = 0;
		}
		// onPlaceUpdated also recalculates the display for the current place and target time.
		setupNavMenu();
		onPlaceUpdated(DeviceLocation.getInstance(this));
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (debugFlags.enabled) Log.d(TAG, "onSaveInstanceState");
		savedInstanceState.putInt("display_mode", getDisplayMode());
		if (isLive())
			savedInstanceState.putLong("name.raltelio.common.date_time_value", 0);
		else
			savedInstanceState.putLong("name.raltelio.common.date_time_value", getTargetTime());

		if (getDisplayMode() == MODE_CALENDAR && calendarView != null) {
			savedInstanceState.putLong("com.alrovik.moon.pro.android.displayed_month", calendarView.getMonth());
		}

		if (renderer != null) {
			savedInstanceState.putFloat("com.alrovik.moon.pro.android.spin_x", renderer.getAngleX());
			savedInstanceState.putFloat("com.alrovik.moon.pro.android.spin_y", renderer.getAngleY());

			float magnification = isZoomedIn(false) ? renderer.getMagnification() : 0;
			savedInstanceState.putFloat("com.alrovik.moon.pro.android.magnification", magnification);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (debugFlags.enabled) Log.d(TAG, "onStart");

		if (cheesyTheme != MoonGraphics.Companion.isCheeseEnabled(prefs))
			recreate();

		zoomControl.setForegroundColor(textColorSecondary);

		// Brings the alarm schedule up to date on every start.
		AlarmUtils.updateAlarmSchedule(this);

		// Registered on each start and unregistered in onStop, so ticks arrive only while the
		// activity is visible.
		registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		// When the package name equals this string, startup dialogs are shown; otherwise a
		// purchase check runs with purchaseListener as its callback.
		if (getPackageName().equals("com.alrovik.moon.android")) {
			showStartupDialogs();
		} else {
			purchaseHelper.checkPurchases(this, purchaseListener, keyBytes);
		}

		DeviceLocation.startUpdates(this, this, 1);
		NamedPlace locator = DeviceLocation.getInstance(this);
		locator.addNameListener(this);
		// The prompt is used only when there is no location, no fine-location permission and the
		// preference does not allow a blank location.
		if (!locator.hasLocation()
			&& !PermissionRequestor.helper.isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)
			&& !prefs.getBooleanOrResource("location_allow_blank", R.bool.pref_location_allow_blank_default)) {
			locationPrompt = resources.getString(R.string.location_prompt);
		} else {
			riseSetView.setVisibility(View.INVISIBLE);
			locationPrompt = null;
		}
	}

	/**
	 * Shows the changelog once per process after an upgrade from a version older than both the
	 * current one and the changelog version code. The uninstall check runs only when no changelog
	 * dialog was built, so a single start shows at most one of the two.
	 */
	final void showStartupDialogs() {
		int previousVersion = BaseApplication.previousAppVersion;
		AlertDialog.Builder dialog;
		if (previousVersion > 0
				&& previousVersion < BaseApplication.appVersionCode
				&& BaseApplication.previousAppVersion < resources.getInteger(R.integer.changelog_versionCode)
				&& !changelogShown) {
			dialog = BaseAboutFragment.createLicensesDialog(this);
			if (dialog != null) dialog.create().show();
			changelogShown = true;
		} else {
			dialog = null;
		}
		if (dialog == null) checkUninstallPrompt();
	}

	@Override
	protected void onStop() {
		if (debugFlags.enabled) Log.d(TAG, "onStop");

		// Unregistering a receiver that is not registered throws IllegalArgumentException, which
		// is ignored here.
		try { unregisterReceiver(timeTickReceiver); }
		catch (IllegalArgumentException e) { /* do nothing */ }

		DeviceLocation.stopUpdates(this, this, 1);
		DeviceLocation.getInstance(this).removeNameListener(this);
		stopRequested = true;
		if (dataView != null) dataView.onStop();
		if (calendarView != null) calendarView.onStop();
		try { super.onStop(); }
		catch (IllegalStateException e) { /* ignore */ }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (debugFlags.enabled) Log.d(TAG, "onActivityResult: " + requestCode);
		switch (requestCode) {
			case 1:
			case 2:
				boolean resetMode = true;
				if (data != null) {
					long time = data.getLongExtra("name.raltelio.common.date_time_value", 0);
					displayedMonth = data.getLongExtra("com.alrovik.moon.pro.android.displayed_month", 0);
					if (debugFlags.enabled) Log.d(TAG, "onActivityResult, month = " + new Date(displayedMonth));
					if (resultCode == RESULT_OK && displayedMonth == 0) setTimeAndAnimate(time);
					// With save_tabs set, the mode field is set to phase directly, with no hide
					// animation.
					if (data.getBooleanExtra("com.alrovik.moon.pro.android.save_tabs", false)) resetMode = false;
				}
				if (resetMode) {
					setDisplayMode(MODE_PHASE);
				} else {
					displayMode = MODE_PHASE;
				}
				break;
			case 3:
				if (resultCode == RESULT_OK) {
					setTimeAndAnimate(data.getLongExtra("name.raltelio.common.date_time_value", 0));
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (debugFlags.enabled) Log.d(TAG, "onConfigurationChanged");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (debugFlags.enabled) Log.v(TAG, "onKeyDown, key " + keyCode);
		if (keyCode == KeyEvent.KEYCODE_BACK && handleBackPressed()) return true;
		return super.onKeyDown(keyCode, event);
	}

	/** Gesture listener to do pinch-magnification */
	private class ScaleListener
			extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// A map support level below 0 disables zooming.
			if (HandheldApp.getMapSupportLevel(resources) < 0) return false;
			if (renderer != null) {
				renderer.scaleBy((float) Math.sqrt(detector.getScaleFactor()));
				if (renderer.getActive()) glView.requestRender();
			}
			// Each pinch step refreshes the texts once, recomputes the hit radius and updates the
			// zoom controls.
			new TextUpdateTask(MoonActivity.this).execute(false);
			updateScale();
			updateMenuState();
			return true;
		}
	}

	/**
	 * GestureListener to do proportional rotation
	 */
	protected class MoonGestureListener
			extends GestureDetector.SimpleOnGestureListener {

		private Location screenToLocation(float screenX, float screenY) {
			// The x offset from centre is mirrored when exactly one axis is inverted (product -1),
			// and y when the vertical axis is. With width 1000 and product -1, screenX 300 maps to
			// 500 - (300 - 500) = 700.
			float x = glView.getWidth() / 2f + (viewInversion.x * viewInversion.y * (screenX - glView.getWidth() / 2f));
			float y = glView.getHeight() / 2f + (viewInversion.y * (screenY - glView.getHeight() / 2f));
			Point viewCenter = getCenterPoint();
			// Coordinates are given relative to the top-left of a square of side 2·touchRadius
			// centered on the moon's center, which may be shifted in calendar/data mode. The turn
			// is the one the renderer draws, which fades with its lightScale when zoomed in.
			Location retval = LocationMath.unprojectLocation(x - (viewCenter.x - touchRadius),
												   y - (viewCenter.y - touchRadius),
												   renderer.getLightScale() * viewInversion.x * (-90f - renderer.getTilt()),
												   touchRadius,
												   renderer.getLocation());
			if (debugFlags.enabled) Log.v(TAG, "inflateCoords: (" + screenX + ", " + screenY + ")" + " -> " + retval);
			return retval;
		}

		/** Show information on the tapped lunar location. */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			// Taps open the details dialog only above scale 1.5. The rounded scale is passed
			// through the location's altitude field.
			if (renderer == null || !(renderer.getScale() > 1.5f)) return false;

			Location loc = screenToLocation(event.getX(), event.getY());
			loc.setAltitude(Math.round(renderer.getScale()));
			PlaceDetailsDialog.Companion.show(MoonActivity.this, loc, scope);
			return true;
		}

		/** Zoom in toward the tapped point. */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Location craterLoc = screenToLocation(e.getX(), e.getY());
			if (debugFlags.enabled) Log.d(TAG, "onDoubleTap: " + craterLoc);
			// A NaN coordinate means the tap missed the disk, so the zoom has no target.
			if (Double.isNaN(craterLoc.getLatitude()) || Double.isNaN(craterLoc.getLongitude()))
				doZoom(true, null);
			else
				doZoom(true, new PointF((float) craterLoc.getLongitude(), (float) craterLoc.getLatitude()));
			return true;
		}

		/** Start fling-spinning of the moon. */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The spin thread starts from the smoothed velocity applySpin has been tracking during
			// the drag.
			new Thread(new SpinTask(spinVelocityX, spinVelocityY)).start();
			return true;
		}

		/** Change the phase (plain display) or spin the moon (map view). */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			float x = e2.getX(), y = e2.getY();
			if (debugFlags.enabled) {
				Log.v(TAG,
					  "onScroll" +
							  '\t' + "\u0394x:" + (x - touchDownX) +
							  " \t" + "\u0394y:" + (y - touchDownY));
			}
			// The first scroll of a drag starts a kept-running text task; onTouch finishes it on
			// release.
			if (scrollTask == null)
				scrollTask = (TextUpdateTask) new TextUpdateTask(MoonActivity.this).execute(true);

			// A -1 anchor from a zoomed release skips this event; the anchor is reset at the end
			// of the method.
			if (touchDownX > -1 && touchDownY > -1) {
				// When multi-touch or zoomed, the drag turns the globe by the change in lunar
				// coordinates under the finger; otherwise it changes the phase.
				if (multiTouch || isZoomedIn(false)) {
					float latSpin, lngSpin = 0;
					Location previousPos = screenToLocation(touchDownX, touchDownY);
					Location currentPos = screenToLocation(x, y);
					if (!Double.isNaN(previousPos.getLatitude()) && !Double.isNaN(currentPos.getLatitude())) {
						latSpin = (float) -(currentPos.getLatitude() - previousPos.getLatitude());
						// More than 90 degrees of longitude from the renderer's centre the
						// north-south spin is reversed, so drags on the far side still move the
						// surface with the finger.
						if (Math.abs(currentPos.getLongitude() - renderer.getLocation().getLongitude()) > 90) latSpin *= -1;
						if (debugFlags.enabled) Log.v(TAG, "touch.ACTION_MOVE: north-south spin = " + latSpin);
					} else {
						latSpin = 0;
					}
					if (!Double.isNaN(previousPos.getLongitude()) && !Double.isNaN(currentPos.getLongitude())) {
						// The east-west spin is 0.8 of the longitude change, clamped to ±20: a
						// normalized difference of 30 gives 24, which becomes 20.
						float rawSpin = (float) MiscUtils.normalizeDegrees(previousPos.getLongitude() - currentPos.getLongitude()) * 0.8f;
						lngSpin = Math.signum(rawSpin) * Math.min(20f, Math.abs(rawSpin));
						if (debugFlags.enabled) Log.v(TAG, "touch.ACTION_MOVE: east-west spin = " + lngSpin);
					}
					applySpin(lngSpin, latSpin);
				} else {
					// The drag is projected onto the tilt direction and divided by 9 × scale. With
					// tilt 0, scale 1, no inversion and no vertical spin, dragging up 90 pixels
					// changes the phase by 90 / 9 = 10 degrees.
					final float spinScaling = 9f;
					double angle = Math.toRadians(viewInversion.x * renderer.getTilt());
					float radius = renderer.getScale() * spinScaling;
					// While an eclipse is shown, the direction is reversed by adding π and the
					// radius is multiplied by 150, so the same 90-pixel drag moves only about 0.07
					// degrees.
					flipSpin |= renderer.getEclipse() != null;
					if (flipSpin) {
						angle += Math.PI;
						radius *= 150f;
					}
					float newPhase = (float) ((float) ((x - touchDownX) * Math.sin(angle)
													   - (y - touchDownY) * Math.cos(angle)) / radius
											  * (viewInversion.y * Math.cos(Math.toRadians(renderer.getAngleY()))));
					if (debugFlags.enabled) Log.d(TAG, "touch.ACTION_MOVE: " + newPhase);
					if (newPhase != 0) changePhase(newPhase);
				}
			}
			// The anchor moves to each event, so every scroll applies only the change since the
			// previous one.
			touchDownX = x;
			touchDownY = y;

			return true;
		}
	}

	/**
	 * Tries in order: close the drawer, collapse search, pop a fragment, leave calendar or data
	 * mode, reset the zoom. Returns false only when none applies.
	 */
	private boolean handleBackPressed() {
		if (drawerLayout != null
				&& drawerLayout.isDrawerOpen(findViewById(R.id.navigation_view))) {
			drawerLayout.closeDrawer(Gravity.START);
			return true;
		}
		if (searchView != null && !searchView.isIconified()) {
			searchView.setQuery(null, false);
			searchView.setIconified(true);
			return true;
		}

		// eclipse list or detail visible
		FragmentManager fm = getSupportFragmentManager();
		// After a pop, the newly visible fragment is restarted, or the display mode is reapplied
		// if no fragment is left.
		if (fm.popBackStackImmediate()) {
			Fragment topFragment = fm.findFragmentById(R.id.main_content_area);
			if (topFragment != null) {
				topFragment.onStart();
			} else {
				setDisplayMode(getDisplayMode()); // force refresh
			}
			return true;
		}

		if (getDisplayMode() != MODE_PHASE) {
			setDisplayMode(MODE_PHASE);
			return true;

		} else if (isZoomedIn(false)) {
			// The reset takes 500 ms per unit of scale, so from scale 4 it takes 2000 ms.
			animateMoon2(new PointF(0f, 0f), new PointF(0f, 0f), 1f, (int)(renderer.getScale() * 500f));
			return true;
		}
		return false;
	}

	/**
	 * Handler callback posted two seconds after leaving zoom; the control is hidden only if the
	 * view is still not zoomed by then.
	 */
	private boolean onDelayedHide(Message m) {
		if (!isZoomedIn(false)) zoomControl.hide();
		return false;
	}

	/**
	 * content has 0 items in data mode, 2 when zoomed (description and magnification), or 5 for
	 * the full panel (description, date, last, next, rise/set).
	 */
	private void updateTextPanels(CharSequence... content) {
		if (debugFlags.enabled) Log.v(TAG, "doUpdateText() called with: content = [" + Arrays.toString(content) + "]");
		boolean plainMode = !isZoomedIn(false);
		dateMenuItem.setEnabled(plainMode);
		locationMenuItem.setEnabled(plainMode);
		// Data mode shows only the data view, refreshed with a 60 ms delay.
		if (content.length == 0 || getDisplayMode() == MODE_DATA) {
			refreshDataView(60);
			topTextPanel.setVisibility(View.INVISIBLE);
			displayTimeView.setVisibility(View.GONE);
			bottomTextPanel.setVisibility(View.GONE);
		} else {
			topTextPanel.setVisibility(View.VISIBLE);
			bottomTextPanel.setVisibility(View.VISIBLE);
			if (content.length <= 2) {
				// Map view: description and magnification only
				toolbar.setBackgroundColor(resources.getColor(R.color.text_box_background));
				// The bottom panel gets a background only when magnified and the top panel sits at
				// the very top.
				if (renderer != null && renderer.getScale() > 1f
						&& topTextPanel.getTop() == 0) {
					bottomTextPanel.setBackgroundColor(resources.getColor(R.color.text_box_background));
				} else {
					bottomTextPanel.setBackgroundColor(Color.TRANSPARENT);
				}
				riseSetView.setText(content[1]);
				riseSetView.setTextColor(textColorPrimary);
				riseSetView.setVisibility(View.VISIBLE);
				riseSetView.setOnClickListener(null);

				// Wide layouts put the description in the next-syzygy slot and hide the top
				// description.
				if (isWide) {
					nextSyzygyView.setText(content[0]);
					nextSyzygyView.setVisibility(View.VISIBLE);
					nextSyzygyView.setTextColor(textColorPrimary);
					nextSyzygyView.setFocusable(false);

					topTextPanel.setBackgroundColor(Color.TRANSPARENT);
					phaseDescription.setVisibility(View.GONE);
				} else {
					topTextPanel.setBackgroundColor(resources.getColor(R.color.text_box_background));
					phaseDescription.setText(content[0]);
					phaseDescription.setTextColor(textColorPrimary);
					phaseDescription.setVisibility(View.VISIBLE);

					nextSyzygyView.setVisibility(View.GONE);
				}
				lastSyzygyView.setVisibility(View.GONE);
				displayTimeView.setVisibility(View.GONE);
				// The map layout returns early, so only the full-panel path requests a redraw.
				return;
			} else {
				// Full panel display
				toolbar.setBackgroundColor(Color.TRANSPARENT);
				topTextPanel.setBackgroundColor(Color.TRANSPARENT);
				bottomTextPanel.setBackgroundColor(Color.TRANSPARENT);
				nextSyzygyView.setTextColor(textColorSecondary);
				lastSyzygyView.setFocusable(true);

				updatePhaseTitle();
				phaseDescription.setText(content[0]);
				phaseDescription.setVisibility(View.VISIBLE);

				// TextUpdateTask sends an empty date within five minutes of now, which hides the
				// time line.
				if (TextUtils.isEmpty(content[1])) {
					displayTimeView.setVisibility(View.GONE);
				} else {
					displayTimeView.setText(content[1]);
					displayTimeView.setVisibility(View.VISIBLE);
				}

				// In calendar mode the syzygy lines are hidden, and the calendar follows the date
				// while a touch is active.
				if (getDisplayMode() == MODE_CALENDAR) {
					if (touchActive) syncCalendarView();
					lastSyzygyView.setVisibility(View.GONE);
					nextSyzygyView.setVisibility(View.GONE);
				} else {
					lastSyzygyView.setTextColor(textColorSecondary);
					lastSyzygyView.setText(content[2]);
					lastSyzygyView.setVisibility(View.VISIBLE);
					nextSyzygyView.setText(content[3]);
					nextSyzygyView.setVisibility(View.VISIBLE);
				}

				// With no rise/set text, the view shows the location prompt and opens location
				// handling when tapped.
				if (!TextUtils.isEmpty(content[4])) {
					riseSetView.setText(content[4]);
					riseSetView.setTextColor(textColorPrimary);
					riseSetView.setVisibility(View.VISIBLE);
					riseSetView.setOnClickListener(null);
				} else {
					riseSetView.setText(locationPrompt);
					riseSetView.setTextColor(textColorSecondary);
					riseSetView.setVisibility(View.VISIBLE);
					riseSetView.setOnClickListener(this::onLocationClick);
				}
			}
		}

		if (glView != null) glView.requestRender();
	}

	/**
	 * Stops running phasers and waits 20 ms, one phaser frame, on the calling thread before
	 * starting a new phase animation. With animations turned off in system settings, the time is
	 * set directly.
	 */
	private void setTimeAndAnimate(final long time) {
		stopRequested = true;
		try {
			Thread.sleep(20); // give previous animation time to end so our result isn't overwritten
		} catch (InterruptedException ex) {
			return;
		}
		if (animatorScale == 0)
			setDisplayedTime(time);
		else
			animatePhase(time);
	}

	/**
	 * The partial check needs scale above 1.1 and the full check above 1.0, so at scale 1.05 the
	 * moon counts as fully zoomed but not zoomed in. Map level below 0 always gives false.
	 */
	private boolean isZoomedIn(boolean fullyZoomed) {
		return renderer != null
			   && HandheldApp.getMapSupportLevel(resources) >= 0
			   && renderer.getScale() > (fullyZoomed ? 1.0 : 1.1) * 1.0;
	}

	/** Recalculate where the touchpoints are on the moon */
	private void updateScale() {
		if (isZoomedIn(true)) {
			touchRadius = (int)((renderer.getDiameter() / 2) * renderer.getZoomScale());
		} else {
			touchRadius = (int)((renderer.getDiameter() / 2) / Math.pow(10, Math.abs(Math.log10(renderer.getScale()))));
		}
		if (debugFlags.enabled) Log.d(TAG, "updateScale: scaledRadius = " + touchRadius);
	}

	/**
	 * Synchronized because MoonPhaser threads and the UI thread both call it.
	 */
	public static synchronized UpdateCounter getLogger() {
		if (logger == null) {
			logger = new UpdateCounter();
		}
		return logger;
	}

	/**
	 * Live mode follows the clock on every call.
	 */
	private long getTargetTime() {
		if (selectedTime == 0) return System.currentTimeMillis();
		else return selectedTime;
	}

	/**
	 * Times within 5 minutes of now become live, except that while an eclipse is shown the limit
	 * is 1 minute. A time 3 minutes ahead goes live normally but stays fixed during an eclipse.
	 */
	private void setTime(long newTime) {
		if (debugFlags.enabled) Log.v(TAG, "setTime: " + (newTime == 0 ? 0 : new Date(newTime)));
		long timeDiff = Math.abs(newTime - System.currentTimeMillis());
		if (timeDiff < 300000
			&& (renderer == null || renderer.getEclipse() == null || timeDiff <= 60000))
			selectedTime = 0;
		else
			selectedTime = newTime;
		// setTime is also called from TextUpdateTask worker threads, so the view updates are
		// posted to the UI thread.
		runOnUiThread(displayUpdater);
	}

	private boolean isLive() {
		return selectedTime == 0;
	}

	/**
	 * Animates renderer offset, rotation and scale together; a null argument leaves that property
	 * alone. ObjectAnimator drives the renderer through its setters for the named properties. The
	 * listener keeps the texts, zoom mesh and render mode in step with the animation.
	 */
	private void animateMoon2(final PointF newOffset,
							  final PointF newRotation,
							  final Float newScale,
							  long duration) {
		if (debugFlags.enabled) {
			Log.d(TAG, "animateMoon() called with: newOffset = [" +
					   newOffset + "], newRotation = [" + newRotation +
					   "], newScale = [" + newScale + "], duration = [" +
					   duration + "]");
		}
		if (renderer == null) return;
		List<Animator> animators = new ArrayList<>(3);

		if (newOffset != null){
			animators.add(ObjectAnimator
								  .ofFloat(renderer, "offsetX",
										   renderer.getOffsetX(), newOffset.x));
			animators.add(ObjectAnimator
								  .ofFloat(renderer, "offsetY",
										   renderer.getOffsetY(), newOffset.y));
		}

		if (newRotation != null) {
			animators.add(ObjectAnimator
								  .ofFloat(renderer, "angleX",
										   renderer.getAngleX(), newRotation.x));
			animators.add(ObjectAnimator
								  .ofFloat(renderer, "angleY",
										   renderer.getAngleY(), newRotation.y));
		}
		if (newScale != null) {
			animators.add(ObjectAnimator
								  .ofFloat(renderer, "scale",
										   renderer.getScale(), newScale));
		}

		// With nothing to animate, any running animation is left as it is.
		if (animators.isEmpty()) return;
		BaseInterpolator interpolator;
		// A running animation is cancelled and the new one decelerates; a rotating zoom-in from
		// above scale 1 also decelerates; every other case eases in and out.
		if (moonAnimator != null) {
			interpolator = new DecelerateInterpolator();
			moonAnimator.cancel();
		} else if (newRotation != null
				   && newScale != null
				   && renderer.getScale() > 1
				   && renderer.getScale() < newScale) {
			interpolator = new DecelerateInterpolator();
		} else {
			interpolator = new AccelerateDecelerateInterpolator();
		}

		moonAnimator = new AnimatorSet();
		moonAnimator.playTogether(animators);
		// Negative durations are clamped to 0.
		moonAnimator.setDuration(Math.max(0, duration));
		moonAnimator.setInterpolator(interpolator);

		final TextUpdateTask updater = new TextUpdateTask(this);

		moonAnimator.addListener(new SimpleAnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				if (debugFlags.enabled)
					Log.v(TAG, "animateMoon.onAnimationStart");
				// The text task runs throughout only for unzoomed moves without a scale change;
				// otherwise it runs once at the end.
				if (!isZoomedIn(false) && newScale == null)
					updater.execute(true, true);
				// Continuous rendering is used while the animation runs and on-demand rendering is
				// restored at the end.
				if (glView != null) glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

				if (newRotation != null) {
					phaseDescription.setVisibility(View.INVISIBLE);
				}
				if (newScale != null) {
					lastSyzygyView.setVisibility(View.GONE);
					nextSyzygyView.setVisibility(View.GONE);
					riseSetView.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (debugFlags.enabled) Log.v(TAG, "animateMoon.onAnimationEnd");

				if (!isFinishing()) {
					// A cancelled updater means another animation took over, so the final text,
					// mesh and zoom steps are left to it.
					if (!updater.isCancelled()) {
						updater.finishUpdate(getTargetTime());
						renderer.updateZoomMesh();
						renderer.applyZoom();
					}

					if (newScale != null) updateScale();
					if (updater.getStatus() == AsyncTask.Status.PENDING) {
						updater.execute(false, true);
					}
				}
				if (glView != null) glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
				moonAnimator = null;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				updater.cancel(true);
			}
		});

		moonAnimator.start();
	}

	/**
	 * Zooming in returns to phase mode and adds 1 to the scale, capped at the renderer maximum.
	 * Zooming out subtracts 1 and snaps results below 1.5 to 1: from 2.4 the scale goes to 1.4 and
	 * then to 1, which also ends multi-touch mode.
	 */
	public void doZoom(boolean zoomIn, PointF zoomTarget) {
		if (renderer == null || HandheldApp.getMapSupportLevel(resources) < 0) return;
		if (debugFlags.enabled)
			Log.v(TAG, "doZoom: " + (zoomIn ? "in" : "out"));
		float newZoom;
		float currentScale = renderer.getScale();
		if (zoomIn) {
			if (displayMode != MODE_PHASE)
				setDisplayMode(MODE_PHASE); // back to Phase mode
			newZoom = Math.min(renderer.getMaxScale(), (currentScale + 1f));
		} else {
			newZoom = Math.max(1f, currentScale - 1f);
			if (newZoom < 1.5) newZoom = 1f;
			if (newZoom <= 1) multiTouch = false;
		}

		// A zoom-in with no animation running takes 1500 ms; any other zoom takes 1000 ms.
		int animationLength = zoomIn && moonAnimator == null ? 1500 : 1000;
		animateMoon2(null, zoomTarget, newZoom, animationLength);
	}

	@Override
	public void onToggled(boolean zoomIn) {
		doZoom(zoomIn, null);
	}

	/** Update the moon display for a new phase angle. */
	private void changePhase(double phaseDelta) {
		if (debugFlags.enabled) Log.v(TAG, "changePhase, phaseDelta = " + phaseDelta);
		if (glView != null && renderer != null) {
			setMoonAngle(renderer.getIllumAngle(false) + phaseDelta);
			glView.requestRender();
		}
	}

	/** Update the moon display for a new polar axis tilt. */
	private void changeTilt(float tiltDelta) {
		if (debugFlags.enabled) Log.v(TAG, "changeTilt, tiltDelta = " + tiltDelta);
		if (glView != null && renderer != null) {
			renderer.setTilt(renderer.getTilt() + tiltDelta);
			glView.requestRender();
		}
	}

	/**
	 * Slide in the calendar or data view.
	 *
	 * @param newMode new MODE constant
	 * @param duration desired animation time
	 */
	public void showSecondary(int newMode, int duration){
		if (newMode == MODE_PHASE) {
			hideSecondary(duration);
			return;
		}
		if (debugFlags.enabled) Log.d(TAG, "showSecondary, newMode = " + newMode);

		final int prevMode = getDisplayMode();
		displayMode = -1;
		List<Animator> animators = new ArrayList<>();
		String prop = "translationX";
		PointF moonTarget;
		Float scaleTarget;
		float[] secondaryOrigin;
		float[] secondaryDest;
		float[] secondaryExit;
		// In landscape with a 900-pixel panel, the panel moves from 900 to 0 and the texts from 0
		// to -900; portrait does the same on the y axis with the panel height.
		if (prevMode <= MODE_PHASE) {
			if (landscape) {
				secondaryOrigin = new float[] {secondaryLayoutParams.width, 0};
				secondaryDest = new float[] {0, -secondaryLayoutParams.width};
			} else {
				secondaryOrigin = new float[] {secondaryLayoutParams.height, 0};
				secondaryDest = new float[] {0, -secondaryLayoutParams.height};
				prop = "translationY";
			}
			// Only the move from phase mode shifts and scales the moon; switching between
			// secondary views leaves it in place.
			moonTarget = offsetTarget;
			scaleTarget = targetScale;
			secondaryExit = null;
		} else {
			if (landscape) {
				secondaryOrigin = new float[]{secondaryLayoutParams.width, 0};
				secondaryExit = new float[]{0, secondaryLayoutParams.width};
			} else {
				secondaryExit = new float[]{0, secondaryLayoutParams.height};
				secondaryOrigin = new float[]{secondaryLayoutParams.height, 0};
				prop = "translationY";
			}
			moonTarget = null;
			secondaryDest = null;
			scaleTarget = null;
		}

		PointF rotationTarget;
		if (newMode == MODE_CALENDAR) {
			syncCalendarView();
			calendarView.setVisibility(View.VISIBLE);
			// The calendar view resets the globe rotation to face-on.
			rotationTarget = new PointF(0, 0);

			if (prevMode == MODE_DATA) {
				toolbar.setTitleTextAppearance(this, R.style.NormalToolbarTitle);
				dataView.onStop();
				// From API 21 the incoming view is raised above the outgoing one so it slides over
				// it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					dataView.setZ(0);
					calendarView.setZ(1);
				}
				animators.add(ObjectAnimator.ofFloat(dataView, prop, secondaryExit));
				animators.add(ObjectAnimator.ofFloat(calendarView, prop, secondaryOrigin));

				// On large screens these texts stay visible beside the calendar, so they fade back
				// in after the data view had faded them out.
				if (largeScreen) {
					animators.add(ObjectAnimator.ofFloat(riseSetView, "alpha", 0f, 1f));
					animators.add(ObjectAnimator.ofFloat(phaseDescription, "alpha", 0f, 1f));
					animators.add(ObjectAnimator.ofFloat(displayTimeView, "alpha", 0f, 1f));
				}

			} else { // fade or slide phase info off screen
				animators.add(ObjectAnimator.ofFloat(secondaryContent, prop, secondaryOrigin));

				if (landscape) {
					animators.add(ObjectAnimator.ofFloat(phaseDescription, prop, secondaryDest));
					animators.add(ObjectAnimator.ofFloat(displayTimeView, prop, secondaryDest));
					animators.add(ObjectAnimator.ofFloat(nextSyzygyView, prop, secondaryDest));
					animators.add(ObjectAnimator.ofFloat(invertButton, prop, secondaryDest));
				} else {
					animators.add(ObjectAnimator.ofFloat(bottomTextPanel, prop, secondaryDest));
				}

				animators.add(ObjectAnimator.ofFloat(nextSyzygyView, "alpha", 1f, 0f));
				animators.add(ObjectAnimator.ofFloat(lastSyzygyView, "alpha", 1f, 0f));
				// On smaller screens the panel covers these texts, so they fade out.
				if (!largeScreen) {
					animators.add(ObjectAnimator.ofFloat(riseSetView, "alpha", 1f, 0f));
					animators.add(ObjectAnimator.ofFloat(phaseDescription, "alpha", 1f, 0f));
					animators.add(ObjectAnimator.ofFloat(displayTimeView, "alpha", 1f, 0f));
					animators.add(ObjectAnimator.ofFloat(invertButton, "alpha", 1f, 0f));
				}
			}
		} else {
			if (newMode == MODE_DATA) {
				dataView.setVisibility(View.VISIBLE);
				toolbar.setTitleTextAppearance(this, dataView.getTitleStyle());
				if (prevMode == MODE_CALENDAR) {
					calendarView.onStop();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						calendarView.setZ(0);
						dataView.setZ(1);
					}
					animators.add(ObjectAnimator.ofFloat(calendarView, prop, secondaryExit));
					animators.add(ObjectAnimator.ofFloat(dataView, prop, secondaryOrigin));

					if (largeScreen) {
						animators.add(ObjectAnimator.ofFloat(riseSetView, "alpha", 1f, 0f));
						animators.add(ObjectAnimator.ofFloat(phaseDescription, "alpha", 1f, 0f));
						animators.add(ObjectAnimator.ofFloat(displayTimeView, "alpha", 1f, 0f));
					}

				} else { // fade or slide phase info off screen
					animators.add(ObjectAnimator.ofFloat(secondaryContent, prop, secondaryOrigin));
					animators.add(ObjectAnimator.ofFloat(riseSetView, "alpha", 1f, 0f));
					animators.add(ObjectAnimator.ofFloat(phaseDescription, "alpha", 1f, 0f));
					animators.add(ObjectAnimator.ofFloat(displayTimeView, "alpha", 1f, 0f));
					animators.add(ObjectAnimator.ofFloat(nextSyzygyView, "alpha", 1f, 0f));
					animators.add(ObjectAnimator.ofFloat(lastSyzygyView, "alpha", 1f, 0f));
					if (landscape) {
						animators.add(ObjectAnimator.ofFloat(phaseDescription, prop, secondaryDest));
						animators.add(ObjectAnimator.ofFloat(displayTimeView, prop, secondaryDest));
						animators.add(ObjectAnimator.ofFloat(nextSyzygyView, prop, secondaryDest));
						animators.add(ObjectAnimator.ofFloat(invertButton, prop, secondaryDest));
					} else {
						animators.add(ObjectAnimator.ofFloat(bottomTextPanel, prop, secondaryDest));
					}

					if (!largeScreen) {
						animators.add(ObjectAnimator.ofFloat(invertButton, "alpha", 1f, 0f));
					}
				}
				dataView.onStart();
				// The data view starts and refreshes with a 200 ms delay.
				refreshDataView(200);
			}
			rotationTarget = null;
		}
		// end jumps any unfinished secondary animation to its final state before the new one
		// starts.
		if (secondaryAnimator != null) secondaryAnimator.end();
		secondaryAnimator = new AnimatorSet();
		secondaryAnimator.playTogether(animators);
		secondaryAnimator.setDuration(Math.max(0, duration));
		secondaryAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		secondaryAnimator.addListener(new SimpleAnimatorListener() {
			@Override
			public synchronized void onAnimationStart(Animator animation) {
				secondaryContent.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams invertedParams = (RelativeLayout.LayoutParams) invertButton.getLayoutParams();
				if (newMode == MODE_DATA) {
					invertedParams.removeRule(RelativeLayout.BELOW);
					invertedParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					dataView.setVisibility(View.VISIBLE);
				} else {
					invertedParams.addRule(RelativeLayout.BELOW, R.id.top_text);
					invertedParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
					calendarView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// After a swap, the outgoing view is hidden and its translation reset.
				if (prevMode != MODE_PHASE) {
					lastSyzygyView.setVisibility(View.INVISIBLE);
					nextSyzygyView.setVisibility(View.INVISIBLE);
					if (newMode == MODE_DATA) {
						calendarView.setVisibility(View.INVISIBLE);
						calendarView.setTranslationX(0);
					} else {
						dataView.setVisibility(View.INVISIBLE);
						dataView.setTranslationX(0);
						syncCalendarView();
					}
				}
				// The mode is stored only here, at the end of the animation.
				displayMode = newMode;
				secondaryAnimator = null;

				invalidateOptionsMenu();
			}
		});
		secondaryAnimator.start();
		// The moon animation runs 200 ms per unit of scale longer than the panels: scale 0.8 with
		// 500 ms gives 660 ms.
		animateMoon2(moonTarget, rotationTarget, scaleTarget,
					 (int) (renderer.getScale() * 200f) + duration);
		invalidateOptionsMenu();
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		if (drawerLayout != null) drawerLayout.closeDrawer(Gravity.START);
		int menuID = menuItem.getItemId();
		if (menuID == R.id.menu_phase
				|| menuID == R.id.menu_map
				|| menuID == R.id.menu_calendar
				|| menuID == R.id.menu_data) {
			FragmentManager fm = getSupportFragmentManager();
			Fragment topFragment = fm.findFragmentById(R.id.main_content_area);
			boolean popped = true;
			if (topFragment instanceof ElnoRexFragment) {
				fm.popBackStack();
				fm.popBackStack();
			} else if (topFragment instanceof EclipseFragment) {
				fm.popBackStack();
			} else {
				popped = false;
			}
			if (popped && menuItem.getItemId() == R.id.menu_phase)
				setDisplayMode(getDisplayMode()); // force refresh
		}
		return doMenuAction(menuItem.getItemId(), false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (debugFlags.enabled) Log.d(TAG, "onPrepareOptionsMenu");

		updateReturnButton();
		updateMenuState();

		MenuItem prevItem = menu.findItem(R.id.menu_prev);
		MenuItem nextItem = menu.findItem(R.id.menu_next);

		if (prevItem != null && nextItem != null) {
			if (displayMode <= MODE_PHASE) {
				searchMenuItem.setVisible(HandheldApp.getMapSupportLevel(resources) > 1);
				prevItem.setVisible(false);
				nextItem.setVisible(false);
			} else {
				searchMenuItem.setVisible(false);
				prevItem.setVisible(true);
				nextItem.setVisible(true);
				if (displayMode == MODE_CALENDAR) {
					prevItem.setTitle(R.string.prev_month);
					nextItem.setTitle(R.string.next_month);
					if (landscape) {
						prevItem.setIcon(R.drawable.ic_chevron_up_white_24dp);
						nextItem.setIcon(R.drawable.ic_chevron_down_white_24dp);
					} else {
						prevItem.setIcon(R.drawable.ic_chevron_left_white_24dp);
						nextItem.setIcon(R.drawable.ic_chevron_right_white_24dp);
					}
				} else {
					prevItem.setTitle(R.string.prev_day)
							.setIcon(R.drawable.ic_chevron_left_white_24dp);
					nextItem.setTitle(R.string.next_day)
							.setIcon(R.drawable.ic_chevron_right_white_24dp);
				}
			}
			updateLayerAllItem();
			setupNavMenu();
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final boolean checked = !item.isChecked();
		item.setChecked(checked);

		// The all-layers item sets all six layers without redrawing each one, then redraws once if
		// zoomed.
		if (item == allLayersMenuItem) {
			for (MenuItem subItem : layerMenuItems) subItem.setChecked(checked);
			setLayerVisible("craters", checked, false);
			setLayerVisible("seas", checked, false);
			setLayerVisible("mountains", checked, false);
			setLayerVisible("valleys", checked, false);
			setLayerVisible("landing_sites", checked, false);
			setLayerVisible("other_features", checked, false);
			if (isZoomedIn(false)) renderer.reinitWithContext(this);
		} else if (doMenuAction(item.getItemId(), checked)) {
			updateLayerAllItem();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Perform the action of a menu item.
	 *
	 * @param menuID ID of the triggered menu item
	 * @param checked new checked state, for layer items
	 * @return true if an action of known type was found
	 */
	public boolean doMenuAction(int menuID, boolean checked) {
		if (debugFlags.enabled) Log.d(TAG, "doMenuAction: " + menuID);

		// With the detail fragment on top, the home button clears the current eclipse and goes
		// back; otherwise it opens the drawer.
		if (menuID == android.R.id.home) {
			// hamburger button pushed; activate either back or nav
			Fragment topFragment = getSupportFragmentManager().findFragmentById(R.id.main_content_area);
			if (topFragment instanceof ElnoRexFragment) {
				viewModel.getCurrentEclipse().setValue(null);
				handleBackPressed();
			} else if (drawerLayout != null) {
				drawerLayout.openDrawer(Gravity.START);
			}
			return true;
		}
		if (menuID == R.id.menu_prev) {
			if (displayMode == MODE_CALENDAR) {
				calendarView.changeMonth(-1);
			} else if (displayMode == MODE_DATA) {
				dataView.shiftDay(-1);
			}
			return true;
		}
		if (menuID == R.id.menu_next) {
			if (displayMode == MODE_CALENDAR) {
				calendarView.changeMonth(1);
			} else if (displayMode == MODE_DATA) {
				dataView.shiftDay(1);
			}
			return true;
		}
		if (menuID == R.id.menu_share) {
			shareMoon();
			return true;
		}
		if (menuID == R.id.menu_return) {
			setTimeAndAnimate(System.currentTimeMillis());
			// The rotation reset takes 10 ms per degree of combined rotation: angles of 30 and -15
			// give 450 ms.
			animateMoon2(null, new PointF(0f, 0f), null,
						 (int)(Math.abs(renderer.getAngleX()) + Math.abs(renderer.getAngleY())) * 10);
			if (calendarView != null) calendarView.refresh();
			return true;
		}
		if (menuID == R.id.menu_layer_craters) {
			setLayerVisible("craters", checked, true);
			return true;
		}
		if (menuID == R.id.menu_layer_seas) {
			setLayerVisible("seas", checked, true);
			return true;
		}
		if (menuID == R.id.menu_layer_mountains) {
			setLayerVisible("mountains", checked, true);
			return true;
		}
		if (menuID == R.id.menu_layer_valleys) {
			setLayerVisible("valleys", checked, true);
			return true;
		}
		if (menuID == R.id.menu_layer_landing_sites) {
			setLayerVisible("landing_sites", checked, true);
			return true;
		}
		if (menuID == R.id.menu_layer_other_features) {
			setLayerVisible("other_features", checked, true);
			return true;
		}
		// Refresh reloads labels, restarts the comm service, clears cached bitmaps with these name
		// prefixes, and redraws widgets and wallpaper.
		if (menuID == R.id.menu_refresh) {
			renderer.refreshLabels();
			glView.requestRender();
			HandheldApp.startCommService(this);
			BitmapFileCache cacheHelper = new BitmapFileCache(this, null);
			cacheHelper.clearNamed("blank_moon_", "");
			cacheHelper.clearNamed("moon_face_", "");
			cacheHelper.clearNamed("provider_image_", "");
			HandheldApp.refreshWidgets(this);
			HandheldApp.refreshWallpaper(this);
			return true;
		}
		if (menuID == R.id.menu_phase) {
			// If another mode is active, returns to phase mode and unrotates. If the face-on
			// unzoomed view is already shown, jumps to now unless an eclipse is drawn. Otherwise
			// resets offset, rotation and scale over 500 ms per unit of scale.
			if (this.displayMode != MODE_PHASE) {
				setDisplayMode(MODE_PHASE);
				if (renderer.getAngleX() != 0 || renderer.getAngleY() != 0) {
					animateMoon2(new PointF(0f, 0f), new PointF(0f, 0f), 1f, 500);
				}
				return true;
			} else if (!isZoomedIn(false)
					   && renderer.getOffsetX() == 0 && renderer.getOffsetY() == 0
					   && renderer.getAngleX() == 0 && renderer.getAngleY() == 0) {
				if (renderer.getEclipse() == null) setTimeAndAnimate(System.currentTimeMillis());
				return true;
			} else {
				animateMoon2(new PointF(0f, 0f), new PointF(0f, 0f), 1f,
							 (int)(renderer.getScale() * 500f));
				return true;
			}
		}
		if (menuID == R.id.menu_calendar) {
			setDisplayMode(MODE_CALENDAR);
			return true;
		}
		if (menuID == R.id.menu_data) {
			setDisplayMode(MODE_DATA);
			return true;
		}
		if (menuID == R.id.menu_map) {
			// Already zoomed in does nothing. Unless tilt_zoom is set or the globe is already
			// rotated, the view is given a random spin of -90 to 89 degrees east-west and -22.5 to
			// 21.5 degrees north-south.
			if (isZoomedIn(false)) return true;
			setDisplayMode(MODE_PHASE);
			PointF spin = null;
			if (!prefs.getBoolean("tilt_zoom", false)
					&& renderer.getAngleX() == 0 && renderer.getAngleY() == 0) {
				Random gen = new Random();
				spin = new PointF(gen.nextInt(180) - 90, gen.nextInt(45) - 22.5f);
			}
			animateMoon2(new PointF(0f, 0f), spin,
						 Math.max(2.0f, renderer.getZoomLimit() + 0.1f), 2000);
			return true;
		}
		if (menuID == R.id.menu_eclipses) {
			FragmentManager fm = getSupportFragmentManager();
			Fragment topFragment = fm.findFragmentById(R.id.main_content_area);
			// If the eclipse list or detail is already on top, no second copy is added.
			if (topFragment instanceof EclipseFragment
					|| topFragment instanceof ElnoRexFragment)
				return true;

			Fragment newFragment;
			// If an eclipse is happening at the target time, its detail opens directly; otherwise
			// the list opens at that time.
			if (Eclipse.eclipseAt(getTargetTime(), false) != null) {
				newFragment = ElnoRexFragment.newInstance(getTargetTime());
			} else {
				Bundle args = new Bundle();
				args.putLong("name.raltelio.common.date_time_value", getTargetTime());
				newFragment = new EclipseFragment();
				newFragment.setArguments(args);
			}
			Transition transition = new Slide(Gravity.END);
			transition.setDuration(500L);
			newFragment.setEnterTransition(transition);
			newFragment.setReturnTransition(transition);
			fm.beginTransaction()
					.addToBackStack(newFragment.getTag())
					.add(R.id.main_content_area, newFragment, newFragment.getTag())
					.commit();
			// In plain phase mode the moon shrinks to 0.75 over 500 ms to make room for the panel.
			if (this.displayMode == MODE_PHASE && !isZoomedIn(false))
				animateMoon2(null, null, 0.75f, 500);

			// Registered only once; after each back-stack change it resumes whichever fragment is
			// left on top.
			if (backStackListener == null) {
				backStackListener = () -> {
					final Fragment newTopFragment = fm.findFragmentById(R.id.main_content_area);
					if (newTopFragment != null) newTopFragment.onResume();
				};
				fm.addOnBackStackChangedListener(backStackListener);
			}
			return true;
		}
		if (menuID == R.id.menu_landing_sites) {
			mapLayers.setLandingSites(true);
			if (searchView != null) {
				searchView.setIconified(false);
				searchView.setQuery("Apollo ", false);
			}
			InputMethodManager manager =
					(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
			return true;
		}
		if (menuID == R.id.menu_notifications) {
			// If notifications are off for the app, a dialog offers the system notification
			// settings instead.
			if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
				Intent intent = new Intent(this, NotifMgmtActivity.class);
				startActivity(intent,
							  ActivityOptions.makeScaleUpAnimation(navigationView,
																   navigationView.getWidth()/2, (int)(navigationView.getHeight()*0.2),
																   0, 0).toBundle());
				overridePendingTransition(R.anim.settings_enter, R.anim.settings_exit);
			} else {
				String msg = resources.getString(R.string.notif_disabled_in_system,
												 resources.getString(R.string.app_name));
				new MessageDialogBuilder(this)
						.setMessage(msg)
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.settings, this::openNotifSettings)
						.show();
			}
			return true;
		}
		if (menuID == R.id.menu_astro_options) {
			GeoDialogFragment.show(this, AstroSettingsFragment.class);
			return true;
		}
		if (menuID == R.id.menu_location) {
			LocationSettingsFragment.launch(this);
			return true;
		}
		if (menuID == R.id.menu_date_time) {
			// Request code 3 brings the chosen time back through onActivityResult.
			Intent i = new Intent(this, DateTimeDialog.class)
					.putExtra("name.raltelio.common.date_time_value", selectedTime);
			startActivityForResult(i, 3);
			return true;
		}
		if (menuID == R.id.menu_settings) {
			startActivityForResult(new Intent(this, MainSettings.class), 4);
			return true;
		}
		if (menuID == R.id.menu_about) {
			GeoDialogFragment.show(this, AboutFragment.class);
			return true;
		}
		if (menuID == R.id.menu_upsell) {
			BillingHelper.getInstance().openStore(this, "com.alrovik.moon.pro.android");
			return true;
		}
		return false;
	}

	@Override
	public void onProgress(final int complete, final int max) {
		runOnUiThread(() -> updateProgress(complete, max));
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {

	}

	/**
	 * Choosing the current mode again reasserts it: the data view restarts and recentres the moon,
	 * the calendar jumps to the target date, or the phase title is reset and the moon recentred. A
	 * real change animates over 500 ms, or 0 ms on the first call.
	 */
	public void setDisplayMode(int newMode) {
		if (debugFlags.enabled) Log.d(TAG, "setDisplayMode " + newMode);
		if (displayMode == newMode) {
			if (newMode == MODE_DATA && dataView != null) {
				dataView.onStart();
				animateMoon2(offsetTarget, null, targetScale, 500);
			} else if (newMode == MODE_CALENDAR && calendarView != null) {
				calendarView.setDate(getTargetTime());
			} else {
				setTitle(R.string.app_name);
				animateMoon2(new PointF(0f, 0f), null, 1f, 500);
			}
			return;
		}
		int duration = displayMode == -2 ? 0 : 500;

		switch (newMode) {
			case MODE_PHASE:
				hideSecondary(duration);
				break;
			default:
				if (glView != null) glView.requestRender();
				showSecondary(newMode, duration);
				break;
		}
	}

	public int getDisplayMode() {
		return displayMode;
	}

	/**
	 * Slides the secondary panel out and brings the phase texts and moon back, setting the mode to
	 * phase when the animation ends. The animation runs only once updateViewLayout has set
	 * secondaryLayoutParams.
	 */
	public void hideSecondary(int duration) {
		if (debugFlags.enabled) Log.d(TAG, "hideSecondary");

		final int prevDisplayMode = displayMode;
		displayMode = -1;
		animateMoon2(new PointF(0f, 0f), null, 1f, duration);

		if (secondaryLayoutParams != null) {
			List<Animator> anims = new ArrayList<>();
			float[] from, to;
			String prop;

			// In landscape with a 900-pixel panel, the panel moves from 0 to 900 and the texts
			// from -900 back to 0.
			if (landscape) {
				from = new float[]{0, secondaryLayoutParams.width};
				to = new float[] {-secondaryLayoutParams.width, 0};
				prop = "translationX";
			} else {
				from = new float[]{0, secondaryLayoutParams.height};
				to = new float[] {-secondaryLayoutParams.height, 0};
				prop = "translationY";
			}
			anims.add(ObjectAnimator.ofFloat(secondaryContent, prop, from));

			anims.add(ObjectAnimator.ofFloat(nextSyzygyView, "alpha", 0f, 1f));
			anims.add(ObjectAnimator.ofFloat(lastSyzygyView, "alpha", 0f, 1f));

			if (prevDisplayMode == MODE_CALENDAR) {
				if (landscape) {
					anims.add(ObjectAnimator.ofFloat(phaseDescription, prop, to));
					anims.add(ObjectAnimator.ofFloat(displayTimeView, prop, to));
					anims.add(ObjectAnimator.ofFloat(nextSyzygyView, prop, to));
					anims.add(ObjectAnimator.ofFloat(invertButton, prop, to));
				} else {
					anims.add(ObjectAnimator.ofFloat(bottomTextPanel, prop, to));
				}
				if (!largeScreen) {
					anims.add(ObjectAnimator.ofFloat(riseSetView, "alpha", 0f, 1f));
					anims.add(ObjectAnimator.ofFloat(phaseDescription, "alpha", 0f, 1f));
					anims.add(ObjectAnimator.ofFloat(displayTimeView, "alpha", 0f, 1f));
				}

			} else if (prevDisplayMode == MODE_DATA) {
				if (landscape) {
					anims.add(ObjectAnimator.ofFloat(phaseDescription, prop, to));
					anims.add(ObjectAnimator.ofFloat(phaseDescription, "alpha", 0f, 1f));
					anims.add(ObjectAnimator.ofFloat(displayTimeView, prop, to));
					anims.add(ObjectAnimator.ofFloat(displayTimeView, "alpha", 0f, 1f));
					anims.add(ObjectAnimator.ofFloat(riseSetView, "alpha", 0f, 1f));
					anims.add(ObjectAnimator.ofFloat(nextSyzygyView, prop, to));
					anims.add(ObjectAnimator.ofFloat(invertButton, prop, to));
				} else {
					anims.add(ObjectAnimator.ofFloat(bottomTextPanel, prop, to));
					anims.add(ObjectAnimator.ofFloat(phaseDescription, "alpha", 0f, 1f));
					anims.add(ObjectAnimator.ofFloat(displayTimeView, "alpha", 0f, 1f));
					anims.add(ObjectAnimator.ofFloat(riseSetView, "alpha", 0f, 1f));
				}
				toolbar.setTitleTextAppearance(this, R.style.NormalToolbarTitle);
			}
			if (!largeScreen)
				anims.add(ObjectAnimator.ofFloat(invertButton, "alpha", 0f, 1f));

			if (anims.isEmpty()) {
				displayMode = MODE_PHASE;
			} else {
				if (secondaryAnimator != null) secondaryAnimator.end();
				secondaryAnimator = new AnimatorSet();
				secondaryAnimator.playTogether(anims);
				secondaryAnimator.setDuration(duration);
				secondaryAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
				secondaryAnimator.addListener(new SimpleAnimatorListener() {
					@Override
					public synchronized void onAnimationEnd(Animator animation) {
						// At the end, both secondary views are hidden and their translations reset
						// so the next showSecondary starts from a known position.
						secondaryContent.setVisibility(View.INVISIBLE);
						calendarView.setVisibility(View.GONE);
						dataView.setVisibility(View.GONE);
						if (landscape) {
							calendarView.setTranslationX(0);
							dataView.setTranslationX(0);
						} else {
							calendarView.setTranslationY(0);
							dataView.setTranslationY(0);
						}
						displayMode = MODE_PHASE;
						secondaryAnimator = null;
					}

					@Override
					public synchronized void onAnimationStart(Animator animation) {
						lastSyzygyView.setVisibility(View.VISIBLE);
						nextSyzygyView.setVisibility(View.VISIBLE);
						phaseDescription.setVisibility(View.VISIBLE);
						riseSetView.setVisibility(View.VISIBLE);
						// The time line is shown only for a non-live display, matching the empty
						// date that TextUpdateTask sends for live times.
						if (!isLive()) displayTimeView.setVisibility(View.VISIBLE);
						RelativeLayout.LayoutParams invertedParams = (RelativeLayout.LayoutParams) invertButton.getLayoutParams();
						invertedParams.addRule(RelativeLayout.BELOW, R.id.top_text);
						invertedParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
					}
				});

				secondaryAnimator.start();
			}
		}

		new TextUpdateTask(this).execute(false);
		setTitle(R.string.app_name);
		invalidateOptionsMenu();

		// Stopping the data view may throw, and any exception is ignored.
		if (prevDisplayMode == MODE_DATA) {
			try { dataView.onStop(); } catch (Exception e) { /* swallow */ }
		}
	}

	@Override
	public void setTimestamp(final long time) {
		if (debugFlags.enabled)
			Log.d(TAG, "onDateChange() called with [" + new Date(time) + "]");
		setTimeAndAnimate(time == 0 ? System.currentTimeMillis() : time);
		if (displayMode == MODE_CALENDAR
				&& !largeScreen) {
			setDisplayMode(MODE_PHASE);
		} else {
			setupNavMenu();
		}
	}

	/**
	 * The activity is paused first. A horizontal flip recreates the activity so the renderer is
	 * rebuilt; a vertical flip is applied in place by resuming, relaying out and redrawing.
	 */
	private void onInvertClick(View v) {
		onPause();
		if (invertAxis == 'x') {
			prefs.putValue("view_invert_h", viewInversion.x > 0);
			recreate();
		} else if (invertAxis == 'y') {
			prefs.putValue("view_invert_v", viewInversion.y > 0);
			onResume();
			updateViewLayout();
			if (calendarView != null) calendarView.refresh();
			glView.requestRender();
		}
	}

	/**
	 * Phones give the secondary panel the whole content area. Large screens give it half the area
	 * and compute where the moon should sit. In landscape with 2000×1200 content and a GL area of
	 * the same size, the panel is 1000 wide, so targetScale is 1000/1200 ≈ 0.83 and offsetTarget.x
	 * is (500 - 1000)/480 ≈ -1.04.
	 */
	private void updateViewLayout() {
		if (glView == null) return;
		final int contentHeight = contentArea.getHeight();
		final int contentWidth = contentArea.getWidth();
		secondaryLayoutParams = (RelativeLayout.LayoutParams) secondaryContent.getLayoutParams();

		if (!largeScreen) { // Phones all get a full screen display
			secondaryLayoutParams.width = contentWidth;
			secondaryLayoutParams.height = contentHeight;
		} else {
			final PointF views;
			PointF glCenter = new PointF(glContainer.getLeft() + glContainer.getWidth()/2f,
										 glContainer.getTop() + glContainer.getHeight()/2f);
			if (landscape) {
				secondaryLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
				secondaryLayoutParams.width = contentWidth/2;

				if (secondaryLayoutParams.width < contentHeight) {
					// Give a square-ish view for calendar
					targetScale = (float)secondaryLayoutParams.width/glContainer.getHeight();
				} else {
					targetScale = 0.9f;
				}
				views = new PointF(secondaryLayoutParams.width/2f, contentHeight/2f);
			} else {
				secondaryLayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
				secondaryLayoutParams.height = contentHeight/2;
				// When the package name equals this string, the panel is shortened by half the ad
				// height.
				if (getPackageName().equals("com.alrovik.moon.android")) {
					// leave space for banner ad
					secondaryLayoutParams.height -=
							resources.getDimensionPixelOffset(R.dimen.ad_height)/2;
				}

				if (secondaryLayoutParams.height < contentWidth) {
					// Give a square-ish view for data/calendar
					targetScale = (float)secondaryLayoutParams.height /contentWidth;
				} else {
					targetScale = 0.9f;
				}
				views = new PointF(contentWidth/2f, secondaryLayoutParams.height /2f);
			}
			final float moonRadius = Math.min(glContainer.getWidth(), glContainer.getHeight()) * 0.4f;
			// Offsets are divided by 0.4 of the smaller GL dimension, and their signs flip when
			// the view is inverted vertically.
			if (viewInversion.y > 0) {
				offsetTarget = new PointF((views.x - glCenter.x)/moonRadius,
										  (glCenter.y - (toolbar.getHeight() + views.y))/moonRadius);
			} else {
				offsetTarget = new PointF((glCenter.x - views.x)/moonRadius,
										  (toolbar.getHeight() + views.y - glCenter.y)/moonRadius);
			}

			// A secondary view already showing takes the new offset at once, without animation.
			if (getDisplayMode() > MODE_PHASE) {
				renderer.setOffsetX(offsetTarget.x);
				renderer.setOffsetY(offsetTarget.y);
			}
		}
	}

	private void onLocationClick(View ignored) {
		// On API 23 and later without fine-location permission, permission is requested; otherwise
		// location settings open.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& !PermissionRequestor.helper.isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
			DeviceLocation.requestPermission(this);
		} else {
			doMenuAction(R.id.menu_location, false);
		}
	}

	/**
	 * Only a rotated globe is re-animated to the target time; the angle is normalized first so a
	 * full turn counts as face-on.
	 */
	private void onPhaseClick(View ignored) {
		if (MiscUtils.normalizeDegrees(renderer.getAngleX()) != 0 || renderer.getAngleY() != 0) {
			setTimeAndAnimate(getTargetTime());
		}
	}

	private void onDisplayTimeClick(View ignored) {
		doMenuAction(R.id.menu_date_time, false);
	}

	/**
	 * Jumps to the time stored by the last text update's formatter.
	 */
	private void onLastSyzygyClick(View ignored) {
		if (debugFlags.enabled) Log.d(TAG, "onLastClick:" + new Date(lastSyzygyTime));
		setTimeAndAnimate(lastSyzygyTime);
	}

	private void onNextSyzygyClick(View ignored) {
		if (debugFlags.enabled) Log.d(TAG, "onNextClick: " + new Date(nextSyzygyTime));
		setTimeAndAnimate(nextSyzygyTime);
	}

	/** Steps the displayed phase and tilt toward those of a target time. */
	private class MoonPhaser implements Runnable {
		private final long targetTime;
		private final double targetAngle;
		private final double targetTilt;
		private final TextUpdateTask task;
		private final int angleDirection;
		private int tiltDirection;

		MoonPhaser(Long target) {
			if (target == null || target == 0)
				targetTime = System.currentTimeMillis();
			else targetTime = target;
			Location location = DeviceLocation.getInstance(MoonActivity.this).getLocation();
			MoonPhase ephem = new MoonPhase(targetTime, location);
			targetAngle = ephem.phase * 360;
			// Sign of the move in time; 0 means the target equals the current time, so the phase
			// is not stepped.
			angleDirection = (int) Math.signum(targetTime - getTargetTime());
			// A kept-running text task tracks the animation; run finishes it at the target time
			// when the loop ends.
			task = (TextUpdateTask) new TextUpdateTask(MoonActivity.this).execute(true);

			// The rotation is shifted by 90 degrees, wrapped by the renderer and shifted back, so
			// it is compared in the same range as the renderer's tilt.
			targetTilt = renderer.wrapAngle(ephem.rotationFor(MoonActivity.this, location) + 90) - 90;
			tiltDirection = (int) Math.signum(targetTilt - renderer.getTilt());

			if (debugFlags.enabled) Log.d(TAG, "MoonPhaser starting up: targetAngle = " + targetAngle + ", targetTilt = " + targetTilt);
		}

		@Override
		public void run() {
			boolean isAngleVariable = angleDirection != 0;
			boolean isTiltVariable = tiltDirection != 0;

			// A new phaser clears the shared stop flag as soon as it starts, and marks itself
			// active, so an older phaser still running ends on its next frame.
			stopRequested = false;
			activePhaser = this;
			long loopStartTime = System.currentTimeMillis();
			while ((isAngleVariable || isTiltVariable) && !stopRequested && activePhaser == this) {
				try {
					if (isAngleVariable) {
						// Within 2.2 degrees the remaining gap is closed in one step and phasing
						// stops.
						if (Math.abs(targetAngle - renderer.getIllumAngle(true)) <= 2.2) {
							if (debugFlags.enabled) Log.d(TAG, "MoonPhaser done phasing: " + new Date(targetTime));
							changePhase(targetAngle - renderer.getIllumAngle(true)); // finish smoothly
							isAngleVariable = false;
						} else {
							changePhase(angleDirection * 2.0f);
						}
					}
					if (isTiltVariable) {
						float currentTilt = renderer.getTilt();
						double tilt = currentTilt;
						if (Math.abs(tilt - targetTilt) <= 0.55) {
							if (debugFlags.enabled) Log.d(TAG, "MoonPhaser done tilting at " + currentTilt);
							changeTilt((float) (targetTilt - tilt)); // finish smoothly
							isTiltVariable = false;
						} else {
							// The tilt direction is recomputed each step, so an overshoot is
							// corrected.
							tiltDirection = tilt < targetTilt ? 1 : -1;
							changeTilt(tiltDirection * 0.5f);
						}
					}
					long now = System.currentTimeMillis();
					// Each frame sleeps 20 ms minus the time the step took, and never a negative
					// amount.
					long sleepTime = 20 - (now - loopStartTime);
					Thread.sleep(Math.max(0, sleepTime));
					loopStartTime = System.currentTimeMillis();
				} catch (NullPointerException | InterruptedException e) {
					break;
				}
			}
			getLogger();
			// The counter is only decremented while above zero.
			if (!logger.isIdle()) logger.decrement();
			task.finishUpdate(targetTime);
		}
	}

	/**
	 * Spins the globe with a velocity that decays to 0.78 of itself each 30 ms frame and stops
	 * when both axes are under 0.2. A starting spin of 10 needs 16 steps, about half a second.
	 */
	private class SpinTask implements Runnable {
		private static final float SPIN_DECAY = 0.78f;
		private static final long MILLIS_PER_FRAME = 30;
		float spinX;
		float spinY;

		SpinTask(float x, float y) {
			spinX = x;
			spinY = y;
		}

		@Override
		public void run() {
			if (debugFlags.enabled) Log.d(TAG, "New spin task:" + new PointF(spinX, spinY));
			long frameTime = System.nanoTime();
			while (true) {
				applySpin(spinX, spinY);
				spinX *= SPIN_DECAY;
				spinY *= SPIN_DECAY;
				boolean stopX = false;
				if (Math.abs(spinX) < 0.2f) {
					spinX = 0f;
					stopX = true;
				}
				if (Math.abs(spinY) < 0.2f) {
					spinY = 0f;
					if (stopX) {
						// A final zero spin also resets the smoothed velocity in applySpin.
						applySpin(0f, 0f); // make sure we fully stop
						if (debugFlags.enabled) Log.d(TAG, "Finishing spin task: " + new PointF(spinX, spinY));
						return;
					}
				}

				long now = System.nanoTime();
				if (now >= frameTime) {
					try {
						Thread.sleep(MILLIS_PER_FRAME);
						frameTime = now;
					} catch (InterruptedException ioe) {
						if (debugFlags.enabled) Log.i(TAG, "Spin task interrupted");
						// The interrupt flag is restored before the thread exits.
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
		}
	}

	@Override
	public boolean onTouch(final View v, MotionEvent event) {
		if (renderer == null) return false;

		int pointerCount = event.getPointerCount();
		if (pointerCount > 1) multiTouch = true;
		float x = event.getX(), y = event.getY();
		if (debugFlags.enabled) Log.v(TAG, "touch x:" + x + " y:" + y + ", " + pointerCount + " pointer(s)");
		if (touchRadius == 0) updateScale();

		if (!multiTouch && !isZoomedIn(false)) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				if (debugFlags.enabled)
					Log.d(TAG, "touch.ACTION_DOWN, event.getPointerCount() = " +
							   event.getPointerCount());
				touchDownX = x;
				touchDownY = y;
				// A new touch stops any phase animation so the finger takes control of the phase.
				stopRequested = true;
				touchActive = true;
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				if (debugFlags.enabled)
					Log.d(TAG, "touch.ACTION_UP, event.getPointerCount() = " +
							   event.getPointerCount());
				touchActive = false;
				flipSpin = false;
				this.pointerCount = 0;
				long targetTime = getTargetTime();
				// A release with the globe face-on animates from the dragged phase to the
				// ephemeris for the target time.
				if (renderer.getAngleX() == 0 && renderer.getAngleY() == 0)
					setTimeAndAnimate(targetTime);
				if (scrollTask != null) { // might still be spinning
					scrollTask.finishUpdate(getTargetTime());
					scrollTask = null;
				}
			} else if (action == MotionEvent.ACTION_MOVE) {
				this.pointerCount = pointerCount;
			}
			gestureDetector.onTouchEvent(event);
		} else {
			Point centerPoint = getCenterPoint();
			double dist = Math.hypot(x - centerPoint.x, y - centerPoint.y);
			// Touches outside the moon disk are turned into releases.
			if (dist > touchRadius) event.setAction(MotionEvent.ACTION_UP);

			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				if (pointerCount == 1) {
					touchDownX = x;
					touchDownY = y;
				}
				// Touch-down stops the spin, and a running animation is cancelled with its zoom
				// mesh applied at the current scale.
				applySpin(0, 0);
				if (moonAnimator != null) {
					moonAnimator.cancel();
					renderer.updateZoomMesh();
					renderer.applyZoom();
				}
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				touchDownY = -1;
				touchDownX = -1;
				updateReturnButton();
				// A single-finger release while not zoomed records when multi-touch was last used
				// and leaves multi-touch mode.
				if (pointerCount <= 1 && !isZoomedIn(false)) {
					prefs.putValue("multitouch_used", System.currentTimeMillis());
					multiTouch = false;
				}
				this.pointerCount--;
				float zoom = renderer.getScale();
				PointF spinVector = new PointF(renderer.getAngleX(), renderer.getAngleY());
				// When the north-south angle passes 90 + 20 / MiscUtils.log2(zoom + 1), the view
				// is turned to the matching orientation over the pole: an angle of 120 becomes 180
				// - 120 = 60 with 180 added to the east-west angle.
				if (zoom > 0.5 && Math.abs(spinVector.y)
								  > 20.0 / MiscUtils.log2(zoom + 1) + 90.0) {
					animateMoon2(null,
								 new PointF(spinVector.x + 180,
											Math.signum(spinVector.y) * 180 - spinVector.y),
								 null,
								 333);
				} else {
					renderer.applyZoom();
				}

				if (scrollTask != null) {
					scrollTask.finishUpdate(getTargetTime());
					scrollTask = null;
				}

			}
			// A change in finger count moves the anchor to the current point, so adding or lifting
			// a finger does not cause a jump.
			if (pointerCount != this.pointerCount) {
				touchDownX = x;
				touchDownY = y;
			}
			this.pointerCount = pointerCount;

			// Calendar mode ignores gestures here, and data mode ignores pinch.
			if (displayMode != MODE_CALENDAR) {
				gestureDetector.onTouchEvent(event);
				if (displayMode != MODE_DATA) scaleDetector.onTouchEvent(event);
			}
		}
		return true;
	}

	/**
	 * Outside phase mode, the centre shifts a quarter of the display towards the free side: in
	 * portrait with a 2000-pixel tall display, 500 pixels down.
	 */
	private Point getCenterPoint() {
		Point viewCenter;
		if (glView == null) {
			viewCenter = new Point(displayMetrics.widthPixels/2,
								   displayMetrics.heightPixels/2);
		} else {
			viewCenter = new Point(glView.getWidth()/2, glView.getHeight()/2);
		}
		if (getDisplayMode() != MODE_PHASE) {
			if (landscape) {
				viewCenter.x += displayMetrics.widthPixels/4;
			} else {
				viewCenter.y += displayMetrics.heightPixels/4;
			}
		}
		return viewCenter;
	}

	/**
	 * Clears the pending capture so the renderer does not deliver a frame to a cancelled share.
	 */
	private void onShareCancelled(DialogInterface ignored) {
		renderer.setCaptureRequest(null);
	}

	/**
	 * Within five minutes of the current target time, the calendar month choice is cleared. The
	 * counter goes up before the phaser thread starts and the phaser decrements it when done.
	 */
	private void animatePhase(final long t) {
		if (debugFlags.enabled) Log.d(TAG, "animatePhase: target = " + new Date(t));
		if (Math.abs(t - getTargetTime()) < 5 * 60000) displayedMonth = 0;
		getLogger().increment();
		new Thread(null, new MoonPhaser(t)).start();
		if (getDisplayMode() == MODE_CALENDAR && calendarView != null) calendarView.setDate(t);
	}

	/** Rotate the moon by the given angles. */
	private void addRotation(float deltaX, float deltaY) {
		if (renderer != null) {
			renderer.setAngleX(renderer.getAngleX() + deltaX);
			renderer.setAngleY(renderer.getAngleY() + deltaY);
			if (renderer.getActive()) glView.requestRender();
		}
	}

	/** Smooth the spin velocity and apply it to the moon. */
	private void applySpin(float spinX, float spinY) {
		if (renderer == null) {
			spinVelocityY = 0;
			spinVelocityX = 0;
			return;
		}
		if (!Float.isNaN(spinX) && spinX != 0) {
			spinVelocityX = spinX * 0.5f + spinVelocityX * 0.5f;
		} else {
			spinVelocityX = 0;
		}
		if (!Float.isNaN(spinY) && spinY != 0) {
			spinVelocityY = spinY * 0.5f + spinVelocityY * 0.5f;
		} else {
			spinVelocityY = 0;
		}
		addRotation(spinVelocityX, spinVelocityY);
	}

	/**
	 * Opens the system details page for the package named here; failures are ignored.
	 */
	private void openAppSettings(DialogInterface ignored, int i) {
		Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
									Uri.parse("package:com.alrovik.moon.android"))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		try { startActivity(details); }
		catch (Exception ignored2) { /* ignore */ }
	}

	private void openNotifSettings(DialogInterface dialog, int which) {
		NotifMgmtActivity.Companion.openNotificationSettings(this, null);
	}

	private void openWirelessSettings(View ignored) {
		try {
			// Below API 29 the wireless settings screen opens; from 29 the internet connectivity
			// panel opens. A missing screen is ignored.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS)
									  .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			} else {
				startActivity(new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY));
			}
		} catch (ActivityNotFoundException e) { /* ignore */ }
	}

	/**
	 * If the uninstall screen cannot open, a dialog offers the app settings instead. A checked box
	 * stores Long.MAX_VALUE as the last check time, and checkUninstallPrompt never shows the
	 * prompt again because now minus that value is negative.
	 */
	private void onUninstallConfirm(View view, DialogInterface ignored, int which) {
		Intent uninstall = new Intent(Intent.ACTION_DELETE).setData(Uri.parse("package:com.alrovik.moon.android"));
		try {
			startActivity(uninstall);
		} catch (Exception e) {
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.cant_uninstall, getString(R.string.app_title_free)))
					.setPositiveButton(R.string.yes, this::openAppSettings)
					.setNegativeButton(R.string.cancel, null)
					.show();
		}

		CheckBox keepMeQuiet = view.findViewById(R.id.checkbox);
		if (keepMeQuiet.isChecked()) {
			new PrefsWrapper(this)
					.putValue("last_edition_check", Long.MAX_VALUE);
		}
	}

	private void onUninstallDismiss(View view, DialogInterface dialog, int which) {
		CheckBox keepMeQuiet = view.findViewById(R.id.checkbox);
		if (keepMeQuiet.isChecked()) {
			new PrefsWrapper(this)
					.putValue("last_edition_check", Long.MAX_VALUE);
		}
		dialog.dismiss();
	}

	/**
	 * Skipped on API 28 and later, and runs at most once a day. It compares the signatures of the
	 * two package names and, if they match, shows the prompt for the current one. The check time
	 * is saved after every check.
	 */
	private void checkUninstallPrompt() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return;
		final long now = System.currentTimeMillis();
		if (now - prefs.getLong("last_edition_check", 0) > DateUtils.DAY_IN_MILLIS) {
			final PackageManager manager = getPackageManager();
			switch (getPackageName()) {
				case "com.alrovik.moon.android":
					if (manager.checkSignatures(getPackageName(), "com.alrovik.moon.pro.android")
							== PackageManager.SIGNATURE_MATCH) {
						showUninstallPrompt(R.string.uninstall_free_from_free);
					}
					break;
				case "com.alrovik.moon.pro.android":
					if (manager.checkSignatures(getPackageName(), "com.alrovik.moon.android")
							== PackageManager.SIGNATURE_MATCH) {
						showUninstallPrompt(R.string.uninstall_free_from_pro);
					}
			}
			prefs.edit()
					.putLong("last_edition_check", now)
					.apply();
		}
	}

	/**
	 * The dialog layout holds the message and the don't-ask checkbox that both button handlers
	 * read.
	 */
	private void showUninstallPrompt(int stringId) {
		LayoutInflater inflater =
				(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogLayout = inflater.inflate(R.layout.checkbox_dialog, null);
		((TextView) dialogLayout.findViewById(R.id.text))
				.setText(stringId);
		new MessageDialogBuilder(this)
				.setView(dialogLayout)
				.setPositiveButton(R.string.yes, (dialog, i) -> onUninstallConfirm(dialogLayout, dialog, i))
				.setNegativeButton(R.string.no, (dialog, i) -> onUninstallDismiss(dialogLayout, dialog, i))
				.create()
				.show();
	}

	@Override
	public void onLoadingChanged(boolean networkAvailable) {
		runOnUiThread(() -> setOfflineIndicator(networkAvailable));
	}

	/**
	 * The offline icon appears only when zoomed in without network, and tapping it opens network
	 * settings.
	 */
	private void setOfflineIndicator(boolean networkAvailable) {
		if (!networkAvailable && isZoomedIn(false)) {
			offlineIcon.setVisibility(View.VISIBLE);
			offlineIcon.setOnClickListener(this::openWirelessSettings);
		} else {
			offlineIcon.setVisibility(View.GONE);
		}
	}

	/** An async task that updates the info texts until it is finished or cancelled. */
	@SuppressWarnings({"deprecation", "RedundantSuppression"})
	private static class TextUpdateTask extends AsyncTask<Boolean, CharSequence, Void> {
		// Static and shared by all tasks; maps an event key from toEventTime to the eclipse near
		// that new or full moon, or null.
		private static final LongSparseArray<Eclipse> ephemerisCache = new LongSparseArray<>();
		final Resources resources;

		// The ephemeris time that is on the display
		double phase;
		long targetTime;
		boolean finished = false;
		// When set, the text and position loops use a fresh MoonPhase for the current target time
		// instead of the renderer's phase.
		boolean useEphemeris = false;
		MoonPhase ephemeris;

		final MoonPhase baseEphemeris;
		final Thread ephemerisThread;

		final WeakReference<MoonActivity> activityRef;

		// baseEphemeris is fixed at the target time when the task is built, and syncFromRenderer
		// maps the renderer phase back to a time around it.
		private TextUpdateTask(MoonActivity activity) {
			activityRef = new WeakReference<>(activity);
			baseEphemeris = new MoonPhase(activity.getTargetTime());
			resources = activity.resources;
			ephemerisThread = new Thread(() -> runEphemerisLoop(activity));
		}

		// Runs about every 16 ms until the task finishes, moving the renderer's moon position to
		// match the phase being shown. It returns at once if the globe is rotated by 1 degree or
		// more.
		private void runEphemerisLoop(MoonActivity activity) {
			if (debugFlags.enabled) Log.d(TAG, "ephemerisThread starting");
			if (Math.abs(activity.renderer.getAngleX()) >= 1 || Math.abs(activity.renderer.getAngleY()) >= 1)
				return;
			do {
				if (debugFlags.enabled) Log.v(TAG, "ephemerisThread looping");
				try {
					Thread.sleep(16);
				} catch (InterruptedException ex) {
					return;
				}
				Almanac.Moon observer;

				// In ephemeris mode it uses the latest MoonPhase published by updateCalculation
				// and skips passes until one exists. Otherwise it derives a model from the
				// renderer's current phase.
				if (useEphemeris) {
					MoonPhase current = ephemeris;
					if (current == null) continue;
					observer = current.getObserver();
				} else {
					syncFromRenderer();
					observer = new Almanac.Moon(targetTime, null);
				}

				if (activity.renderer == null) return;
				activity.renderer.setPosition(observer);
				if (activity.glView != null) activity.glView.requestRender();
			} while (!finished);
		}

		// Only the first call has an effect. It sets the activity time and marks the task
		// finished, which ends both loops; if the activity is gone, the task is cancelled instead.
		private void finishUpdate(long calculationTime) {
			if (debugFlags.enabled) Log.d(TAG, "TextUpdateTask.finish, target = " + new Date(calculationTime));
			if (finished) return;
			MoonActivity activity = activityRef.get();
			if (activity == null) {
				this.cancel(true);
				return;
			}
			activity.setTime(calculationTime);
			finished = true;
		}

		@Override
		protected Void doInBackground(Boolean... parameters) {
			if (debugFlags.enabled) Log.d(TAG, "TextUpdateTask.execute, keepRunning = " + parameters[0]);
			finished |= !parameters[0];
			useEphemeris = parameters.length > 1 && parameters[1];
			ephemerisThread.start();
			try {
				while (!finished && !isCancelled()) {
					updateCalculation(useEphemeris);
					Thread.sleep(POLL_INTERVAL);
				}
			} catch (InterruptedException ignored) {
				finished = true;
			}
			finished = true;
			// One last pass from a fresh MoonPhase, so the final texts and the phase angle match
			// the exact target time rather than the renderer-derived estimate.
			updateCalculation(true);
			return null;
		}

		/** Update UI based on Renderer phase angle OR last MoonPhase; run on worker thread. */
		private synchronized void updateCalculation(boolean fromEphemeris) {
			MoonActivity activity = activityRef.get();
			if (activity == null) return;
			// The date key is taken before the time changes, so a single-finger drag that crosses
			// into another day triggers a haptic tick below.
			long dateCode = activity.pointerCount != 1 ? 0 : TimeFormatter.dateKeyFromMillis(activity.getTargetTime());
			if (fromEphemeris) {
				targetTime = activity.getTargetTime();
				ephemeris = new MoonPhase(targetTime);
				phase = ephemeris.phase;
				activity.setMoonAngle(phase * 360);
				// Ephemeris passes also set the activity result to the target time for any caller
				// waiting on it.
				Intent data = new Intent().putExtra("name.raltelio.common.date_time_value", targetTime);
				activity.setResult(RESULT_OK, data);
			} else {
				ephemeris = null;
				syncFromRenderer();
				activity.setTime(targetTime);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
					&& activity.pointerCount == 1
					&& dateCode != TimeFormatter.dateKeyFromMillis(targetTime))
				activity.glView.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);

			// In data mode nothing is published, which updateTextPanels treats as the data-view
			// case.
			if (activity.getDisplayMode() == MODE_DATA) {
				publishProgress();
				return;
			}

			SpannableStringBuilder phaseDescription = new SpannableStringBuilder();
			float degreesX = activity.renderer.getAngleX();
			float degreesY = activity.renderer.getAngleY();
			Date target = new Date(targetTime);
			Calendar.getInstance().setTimeInMillis(targetTime);
			if (debugFlags.enabled) Log.v(TAG, "TextUpdateTask.calculate, target = " + target);

			double phaseAngle = MoonPhase.illuminatedFraction(phase);
			MoonPhase.PhaseList syzygies;
			// Special events are listed only from a fresh ephemeris, when not zoomed, and when the
			// illuminated fraction counts as new or full.
			if (ephemeris != null
					&& !activity.isZoomedIn(false)
					&& (MoonPhase.isNew(phaseAngle)
						|| MoonPhase.isFull(phaseAngle))) {
				syzygies = ephemeris.listEvents(activity, 0);
			} else {
				syzygies = new MoonPhase.PhaseList();
			}

			// A face-on unzoomed moon gets illumination text, unless a special event replaces it;
			// a rotated or zoomed globe shows the coordinates at the view centre.
			if (Math.abs(degreesX) < 1 && Math.abs(degreesY) < 1
					&& !activity.isZoomedIn(false)) {
				if (!syzygies.hasPhaseType()) {
					MoonPhase.DisplayMode style = resources.getBoolean(R.bool.is_wide)
												? MoonPhase.DisplayMode.FULL_SENTENCE
												: MoonPhase.DisplayMode.MULTI_LINE;
					phaseDescription.append(MoonPhase.formatIllumination(activity, phase, style));
				}
			} else {
				Location location = activity.renderer.getLocation();
				phaseDescription.append(HandheldApp.formatCoordinates(resources,
																   location.getLatitude(), location.getLongitude(),
																   activity.renderer.getScale()));
			}

			final long time = toEventTime(targetTime, (float)phase);
			if (!syzygies.isEmpty()) {
				if (syzygies.hasPhaseType()) {
					new SpannableStringBuilder(MoonActivity.formatDate(activity, MiscUtils.floorToUnit(targetTime, 60)));
					if (!ephemerisCache.containsKey(time)) {
						ephemerisCache.put(time, Eclipse.eclipseAt(syzygies.phaseType.timeMillis, false));
					}
				}
				// Each event gets its own line. For a phase event whose name differs from the
				// eclipse stage at the target time, the current stage is added in parentheses.
				for (int event : syzygies) {
					if (phaseDescription.length() > 0) phaseDescription.append('\n');
					phaseDescription.append(MoonText.specialName(activity, event));

					if (MoonPhase.PhaseList.isPhaseEvent(event)) {
						int eclipseType;
						int phaseName;
						if (syzygies.phaseType.isCentralAt(targetTime)) {
							eclipseType = R.string.total_lunar_eclipse;
							phaseName = 0;
						} else if (syzygies.phaseType.isPartialAt(targetTime)) {
							eclipseType = R.string.partial_lunar_eclipse;
							phaseName = R.string.partial;
						} else {
							eclipseType = R.string.penumbral_eclipse;
							phaseName = R.string.penumbral;
						}
						if (event != eclipseType) {
							if (phaseDescription.length() > 0) phaseDescription.append('\n');
							phaseDescription.append(resources.getString(R.string.parentheses,
																		resources.getString(R.string.in_phase, resources.getString(phaseName))));
						}
					}
				}
			}

			if (BaseApplication.loggingEnabled && debugFlags.enabled) {
				phaseDescription.append(String.format(Locale.US, "\n[DEBUG: zoom = %d, scale = %1.2f, tilt = %1.1f\u00b0]",
													  activity.renderer.getZoomTier(activity.renderer.getScale()),
													  activity.renderer.getScale(),
													  activity.renderer.getLightScale() * (-90f - activity.renderer.getTilt())));
			}

			// Zoomed views publish only the description and magnification.
			if (activity.isZoomedIn(false)) {
				publishProgress(phaseDescription,
								resources.getString(R.string.magnification, activity.renderer.getMagnification()));
				return;
			}

			// Within five minutes of now the date is left empty, which hides the time line.
			SpannableStringBuilder displayDate = Math.abs(targetTime - System.currentTimeMillis()) < 300000
												 ? new SpannableStringBuilder()
												 : new SpannableStringBuilder(MoonActivity.formatDate(activity, targetTime));

			Eclipse elnoRex = ephemerisCache.get(time);

			NamedPlace place = DeviceLocation.getInstance(activity);
			Location location = place.getLocation();
			StringBuilder riseSetInfo;

			// Rise and set are shown as a time alone when today, as a time with yesterday or
			// tomorrow when the target is today and the event is within a day, and with the date
			// otherwise.
			if (location != null) {
				Date riseTime = new AstroEvent(Almanac.Moon.class, -0.0145444099, targetTime,
												location, 2);
				Date setTime = new AstroEvent(Almanac.Moon.class, -0.0145444099, targetTime,
											   location, 3);

				String riseText;
				if (DateUtils.isToday(riseTime.getTime())) {
					riseText = DateUtils.formatDateTime(activity, riseTime.getTime(), DateUtils.FORMAT_SHOW_TIME);
				} else if (DateUtils.isToday(targetTime)
						&& Math.abs(targetTime - riseTime.getTime()) <= DateUtils.DAY_IN_MILLIS) {
					if (riseTime.before(target)) {
						riseText = DateUtils.formatDateTime(activity, riseTime.getTime(), DateUtils.FORMAT_SHOW_TIME)
								   + " " + resources.getString(R.string.yesterday);
					} else {
						riseText = DateUtils.formatDateTime(activity, riseTime.getTime(), DateUtils.FORMAT_SHOW_TIME)
								   + " " + resources.getString(R.string.tomorrow);
					}
				} else {
					riseText = DateUtils.formatDateTime(activity, riseTime.getTime(),
														DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
				}

				String setText;
				if (DateUtils.isToday(setTime.getTime())) {
					setText = DateUtils.formatDateTime(activity, setTime.getTime(), DateUtils.FORMAT_SHOW_TIME);
				} else if (DateUtils.isToday(targetTime)
						&& Math.abs(targetTime - setTime.getTime()) <= DateUtils.DAY_IN_MILLIS) {
					if (setTime.before(target)) {
						setText = DateUtils.formatDateTime(activity, setTime.getTime(), DateUtils.FORMAT_SHOW_TIME)
								  + " " + resources.getString(R.string.yesterday);
					} else {
						setText = DateUtils.formatDateTime(activity, setTime.getTime(), DateUtils.FORMAT_SHOW_TIME)
								  + " " + resources.getString(R.string.tomorrow);
					}
				} else {
					setText = DateUtils.formatDateTime(activity, setTime.getTime(),
													   DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
				}

				// Periods are removed from the formatted times.
				riseText = riseText.replace(".", "");
				setText = setText.replace(".", "");

				riseSetInfo = new StringBuilder(resources.getString(R.string.moon));
				riseSetInfo.append(' ');
				// Wide layouts keep both on one line.
				String separator = resources.getBoolean(R.bool.is_wide) ? "; " : ";\n";
				// Whichever event comes first is listed first.
				if (riseTime.before(setTime)) {
					riseSetInfo.append(resources.getString(R.string.rise))
							   .append(' ')
							   .append(riseText)
							   .append(separator)
							   .append(resources.getString(R.string.set))
							   .append(' ')
							   .append(setText);
				} else {
					riseSetInfo.append(resources.getString(R.string.set))
							   .append(' ')
							   .append(setText)
							   .append(separator)
							   .append(resources.getString(R.string.rise))
							   .append(' ')
							   .append(riseText);
				}

				// Manual places get the device's short time-zone name, with daylight time judged
				// at the target time.
				if ("manual".equals(place.getProvider())) {
					TimeZone zone = TimeZone.getDefault();
					riseSetInfo.append(' ')
							   .append(zone.getDisplayName(zone.inDaylightTime(target), TimeZone.SHORT));
				}
			} else {
				riseSetInfo = null;
			}

			CharSequence last;
			CharSequence next;
			// Outside phase mode the last and next texts are reused unchanged.
			if (activity.getDisplayMode() != MODE_PHASE) {
				last = activity.lastSyzygyView.getText();
				next = activity.nextSyzygyView.getText();
			} else {
				if (ephemeris == null) ephemeris = new MoonPhase(targetTime);
				final MoonActivity source = fromEphemeris ? activity : null;
				MoonPhase2 lastSyzygy = new MoonPhase2(source, ephemeris, -1);
				MoonPhase2 nextSyzygy = new MoonPhase2(source, ephemeris, 1);

				// Inside a cached eclipse's total window, last and next describe eclipse stages
				// instead of syzygies.
				if (elnoRex != null
						&& Math.abs(targetTime - elnoRex.timeMillis) < elnoRex.totalHalfWindow) {
					last = formatEclipseEvent(-1, elnoRex);
					next = formatEclipseEvent(1, elnoRex);
				} else {
					last = formatSyzygy(lastSyzygy, -1);
					next = formatSyzygy(nextSyzygy, 1);
				}

				// Refine the period estimate from the surrounding syzygies
				if (fromEphemeris
						&& nextSyzygy.getPhaseLabelRes() != lastSyzygy.getPhaseLabelRes()
						&& lastSyzygy.getTimeMillis() < baseEphemeris.timeMillis
						&& nextSyzygy.getTimeMillis() > baseEphemeris.timeMillis) {
					// The base ephemeris period becomes the gap between the surrounding syzygies,
					// so later renderer-to-time mapping uses it.
					ephemeris.synodicMonth = nextSyzygy.getTimeMillis() - lastSyzygy.getTimeMillis();
				}
			}
			publishProgress(phaseDescription, displayDate, last, next, riseSetInfo);
		}

		private void syncFromRenderer() {
			MoonActivity activity = activityRef.get();
			if (activity == null) return;
			phase = activity.renderer.getIllumAngle(false) / 360.0;
			// Maps the renderer's phase back to a time, linearly around baseEphemeris. With a base
			// phase of 0.5 and a renderer phase of 0.25, the result lies a quarter of
			// baseEphemeris.synodicMonth before the base time.
			this.targetTime = (long)(baseEphemeris.timeMillis - (baseEphemeris.phase - phase) * baseEphemeris.synodicMonth);
		}

		// Picks the eclipse stage boundary before or after the target time. Outside the partial
		// window, looking outward gives the penumbral start or end and looking inward gives the
		// partial start, or the maximum when there is no partial phase. Inside it, the boundaries
		// are partial, total or maximum. Also stores the event time for the click handlers.
		private CharSequence formatEclipseEvent(int direction, Eclipse desc) {
			MoonActivity activity = activityRef.get();
			if (activity == null) return "";
			long t = MiscUtils.floorToUnit(targetTime - desc.timeMillis, 60);
			if (Math.abs(t) == MiscUtils.floorToUnit(desc.partialHalfWindow, 60)
					|| Math.abs(t) == MiscUtils.floorToUnit(desc.centralHalfWindow, 60)
					|| t == 0) {
				// At a boundary or exactly at peak, t is moved one unit in the search direction,
				// so last and next land on different sides.
				t += direction;
			}

			int phaseRes = R.string.penumbral;
			long eventTime;
			String retval;
			if (Math.abs(t) > MiscUtils.floorToUnit(desc.partialHalfWindow, 60)) {
				if (direction == Math.signum(t)) {
					eventTime = desc.timeMillis + direction * desc.totalHalfWindow;
					if (direction < 0) {
						retval = resources.getString(R.string.started,
													 resources.getString(R.string.penumbral),
													 formatRelative(eventTime));
					} else {
						retval = resources.getString(R.string.ends_in,
													 resources.getString(R.string.penumbral),
													 formatRelative(eventTime));
					}
					phaseRes = 0;
				} else {
					if (desc.partialHalfWindow <= 0) {
						eventTime = desc.timeMillis;
						phaseRes = R.string.maximum_eclipse;
					} else {
						eventTime = desc.timeMillis - direction * desc.partialHalfWindow;
						phaseRes = R.string.partial;
					}
					retval = null;
				}
			} else {
				if (Math.abs(t) > MiscUtils.floorToUnit(desc.centralHalfWindow, 60)) {
					if (direction == Math.signum(t)) {
						eventTime = desc.timeMillis + direction * desc.partialHalfWindow;
					} else if (desc.centralHalfWindow > 0) {
						phaseRes = R.string.total;
						eventTime = desc.timeMillis - direction * desc.centralHalfWindow;
					} else {
						eventTime = desc.timeMillis;
						phaseRes = R.string.maximum_eclipse;
					}
				} else if (direction != Math.signum(t)) {
					eventTime = desc.timeMillis;
					phaseRes = R.string.maximum_eclipse;
				} else {
					eventTime = desc.timeMillis + direction * desc.centralHalfWindow;
					phaseRes = R.string.partial;
				}
				retval = null;
			}
			if (direction < 0) {
				activity.lastSyzygyTime = MiscUtils.floorToUnit(eventTime, 60);
			} else {
				activity.nextSyzygyTime = MiscUtils.floorToUnit(eventTime, 60);
			}
			if (phaseRes != 0) {
				retval = resources.getString(direction < 0 ? R.string.ago : R.string.in,
											 resources.getString(phaseRes),
											 formatRelative(eventTime));
			}
			return retval;
		}

		// Describes the previous or next syzygy. If it has special events, the first one labels
		// it; with an eclipse, the time moves to the central or partial window edge, or falls back
		// to the plain syzygy if that edge is on the wrong side of the target. The time is stored
		// for the click handlers.
		private CharSequence formatSyzygy(MoonPhase2 syzygy, int direction) {
			MoonPhase.PhaseList eclipse;
			int resId;
			long peakTime;
			MoonActivity activity = activityRef.get();
			if (activity == null) return "";
			eclipse = new MoonPhase(syzygy.getTimeMillis()).listEvents(activity, 3);
			peakTime = syzygy.getTimeMillis();
			if (eclipse.isEmpty()) {
				resId = syzygy.getPhaseLabelRes();
			} else {
				resId = eclipse.get(0);
				Eclipse desc = eclipse.phaseType;
				if (desc != null) {
					if (desc.centralHalfWindow > 0)
						peakTime = desc.timeMillis - direction * desc.centralHalfWindow;
					else if (desc.partialHalfWindow > 0)
						peakTime = desc.timeMillis - direction * desc.partialHalfWindow;
					else
						peakTime = desc.timeMillis;
					if (Math.signum(peakTime - targetTime) != direction) {
						peakTime = syzygy.getTimeMillis();
						resId = syzygy.getPhaseLabelRes();
					}
					// The eclipse is cached under its event key so later passes find it near the
					// target time.
					ephemerisCache.put(toEventTime(peakTime, syzygy.getPhase()), desc);
				}
			}

			if (direction < 0) {
				activity.lastSyzygyTime = MiscUtils.floorToUnit(peakTime, 60);
			} else {
				activity.nextSyzygyTime = MiscUtils.floorToUnit(peakTime, 60);
			}
			return MiscUtils.capitalize(resources.getString(direction < 0 ? R.string.ago : R.string.in,
															  resources.getString(resId),
															  formatRelative(peakTime)));
		}

		// Signed duration from the target time, with no abbreviation.
		private String formatRelative(long t) {
			return TimeFormatter.formatDuration(t - targetTime,
											resources, TimeFormatter.AbbreviationLevel.ABBREV_NONE, false);
		}

		@Override
		protected void onProgressUpdate(CharSequence... content) {
			MoonActivity activity = activityRef.get();
			if (activity == null) return;
			activity.updateTextPanels(content);
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			ephemerisThread.interrupt();
			if (!isCancelled()) {
				MoonActivity activity = activityRef.get();
				if (activity != null) activity.updateMenuState();
			}
		}

		// Rounds the phase to the nearer of new (0) and full (0.5): 0.45 gives round(0.9) % 2 / 2
		// = 0.5, and 0.8 gives round(1.6) = 2, so 0. The time of that phase is divided by 3600000
		// for the cache key.
		private long toEventTime(long time, float phase) {
			return MoonPhase.timeOfPhase(Math.round(phase * 2) % 2 / 2f, time) / 3600000L;
		}
	}

	/**
	 * Hands a share task to the renderer, which captures on the next frame. If that fails, the
	 * progress dialog is dismissed.
	 */
	private void shareMoon() {
		ShareImageTask shareHelper = new ShareImageTask(this, getTargetTime(), phaseDescription.getText().toString());
		shareHelper.getProgressDialog().setOnCancelListener(this::onShareCancelled);
		try {
			renderer.setCaptureRequest(shareHelper);
			glView.requestRender();
		} catch (Exception e) {
			shareHelper.getProgressDialog().dismiss();
		}
	}

	/**
	 * Zoomed: shows the zoom control with zoom-in disabled at maximum scale, hides the return item
	 * and shows layers when map support allows. Not zoomed: collapses search and hides layer,
	 * offline and progress items; the zoom control hides at once outside phase mode, or after two
	 * seconds unless logging is on.
	 */
	private void updateMenuState() {
		if (returnMenuItem == null) return;
		final boolean zoomedIn = isZoomedIn(false);
		if (zoomedIn) {
			zoomControl.show();
			zoomControl.setZoomInEnabled(renderer.getScale() < renderer.getMaxScale());
			returnMenuItem.setVisible(false);
			layersMenuItem.setVisible(HandheldApp.getMapSupportLevel(resources) > 1);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
		} else {
			returnMenuItem.setVisible(true);
			if (searchView != null) {
				searchView.setQuery(null, false);
				searchView.setIconified(true);
			}
			layersMenuItem.setVisible(false);
			offlineIcon.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			if (displayMode != MODE_PHASE) {
				zoomControl.hide();
			} else if (!BaseApplication.loggingEnabled) {
				new Handler(this::onDelayedHide).sendEmptyMessageDelayed(0, 2000);
			}
		}
		setupNavMenu();
	}

	/**
	 * Checks the eclipse item when an eclipse fragment is on top. Otherwise checks map when
	 * zoomed, or the current mode, with phase checked only when the globe is face-on. Date/time is
	 * disabled while zoomed or showing eclipses.
	 */
	private void setupNavMenu() {
		if (debugFlags.enabled) Log.d(TAG, "setupNavMenu");

		updateDynamicIcons();

		Fragment topFragment = getSupportFragmentManager().findFragmentById(R.id.main_content_area);
		if (topFragment instanceof EclipseFragment
				|| topFragment instanceof ElnoRexFragment) {
			setMenuItemChecked(R.id.menu_eclipses, true);
			dateMenuItem.setEnabled(false);
		} else {
			if (isZoomedIn(false)) {
				setMenuItemChecked(R.id.menu_map, true);
			} else {
				updatePhaseTitle();

				setMenuItemChecked(R.id.menu_phase, displayMode == MODE_PHASE
													&& renderer != null
													&& renderer.getAngleX() == 0f
													&& renderer.getAngleY() == 0f);
				setMenuItemChecked(R.id.menu_calendar, displayMode == MODE_CALENDAR);
				setMenuItemChecked(R.id.menu_data, displayMode == MODE_DATA);
				if (activeMenu.findItem(R.id.menu_map) != null)
					setMenuItemChecked(R.id.menu_map, false);
			}
			dateMenuItem.setEnabled(!isZoomedIn(false));
		}

		// Below map level 2 the landing-sites item is removed; otherwise it is enabled only while
		// search is visible.
		if (HandheldApp.getMapSupportLevel(resources) < 2) {
			navigationMenu.removeItem(R.id.menu_landing_sites);
		} else if (searchMenuItem != null) {
			navigationMenu.findItem(R.id.menu_landing_sites).setEnabled(searchMenuItem.isVisible());
		}
		navigationMenu.findItem(R.id.menu_about)
				.setTitle(getString(R.string.pref_about_title,
									getString(R.string.app_name)));
	}

	private void updatePhaseTitle() {
		dateMenuItem.setTitle(formatDate(this, getTargetTime()));
	}

	/**
	 * Capitalized date with abbreviated weekday and month plus time, shown in the drawer and as
	 * the display date.
	 */
	public static String formatDate(Context context, long targetTime) {
		return MiscUtils.capitalize(DateUtils.formatDateTime(context, targetTime,
															   DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY
															   | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY
															   | DateUtils.FORMAT_ABBREV_MONTH));
	}

	/**
	 * Return is enabled when the time is not live or the globe is turned by at least 1 degree; the
	 * int casts truncate, so 0.9 counts as face-on.
	 */
	private void updateReturnButton() {
		if (returnMenuItem != null)
			returnMenuItem.setEnabled(!isLive()
									  || (int) renderer.getAngleX() != 0
									  || (int) renderer.getAngleY() != 0);
	}

	/** Draw the current time on the return-to-now icon. */
	@SuppressWarnings("deprecation")
	private void updateDynamicIcons() {
		if (debugFlags.enabled) Log.d(TAG, "setDynamicIcons");
		Calendar clock = Calendar.getInstance();

		if (returnMenuItem != null) {
			BitmapFactory.Options ops = new BitmapFactory.Options();
			ops.inMutable = true;
			ops.inDensity = DisplayMetrics.DENSITY_DEFAULT;
			Bitmap blankClock = BitmapFactory.decodeResource(resources, R.drawable.ic_return_blank, ops);
			Canvas c = new Canvas(blankClock);
			float minuteDegrees = clock.get(Calendar.MINUTE) * 6f,
					hourDegrees = clock.get(Calendar.HOUR) * 30,
					hourHandDegrees = clock.get(Calendar.MINUTE) / 2f + hourDegrees;
			float halfSize = blankClock.getWidth() / 2f;
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(0xFFFFFFFF);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(halfSize / 8f);
			p.setStrokeCap(Paint.Cap.SQUARE);
			c.rotate(hourHandDegrees, halfSize, halfSize);
			c.drawLine(halfSize, halfSize, halfSize, halfSize - halfSize / 3.5f, p);
			c.rotate(minuteDegrees - hourHandDegrees, halfSize, halfSize);
			c.drawLine(halfSize, halfSize, halfSize, halfSize - halfSize / 2.5f, p);
			returnMenuItem.setIcon(new BitmapDrawable(resources, blankClock));
		}
	}

	/**
	 * On the bottom bar an item is cleared by making it uncheckable; in the drawer its checked
	 * state is set directly.
	 */
	private void setMenuItemChecked(int menuItemID, boolean checked) {
		if (hasBottomNav) {
			if (checked) {
				activeMenu.findItem(menuItemID).setCheckable(true).setChecked(true);
			} else {
				activeMenu.findItem(menuItemID).setCheckable(false);
			}
		} else {
			activeMenu.findItem(menuItemID).setChecked(checked);
		}
	}

	/**
	 * Any unchecked layer clears the all-layers check; only all six checked sets it.
	 */
	private void updateLayerAllItem() {
		if (HandheldApp.getMapSupportLevel(resources) > 1 && allLayersMenuItem != null) {
			for (MenuItem item : layerMenuItems) {
				if (item != null && !item.isChecked()) {
					allLayersMenuItem.setChecked(false);
					return;
				}
			}
			allLayersMenuItem.setChecked(true);
		}
	}

	/**
	 * Unknown names change nothing. Ignored below map level 2; when zoomed and asked to redraw,
	 * the renderer is reinitialized to show the change.
	 */
	private void setLayerVisible(String layer, boolean enable, boolean doRedraw) {
		if (HandheldApp.getMapSupportLevel(resources) <= 1) return;

		switch (layer) {
			case "other_features":
				mapLayers.setOtherFeatures(enable);
				break;
			case "seas":
				mapLayers.setSeas(enable);
				break;
			case "valleys":
				mapLayers.setValleys(enable);
				break;
			case "mountains":
				mapLayers.setMountains(enable);
				break;
			case "craters":
				mapLayers.setCraters(enable);
				break;
			case "landing_sites":
				mapLayers.setLandingSites(enable);
				break;
			default:
				return;
		}

		if (doRedraw && isZoomedIn(false)) renderer.reinitWithContext(this);
	}

	/**
	 * The bar is shown only while loading is incomplete and the view is zoomed; otherwise it is
	 * hidden and reset.
	 */
	private void updateProgress(final int progress, final int max) {
		if (progress < max && isZoomedIn(false)) {
			progressBar.setMax(max);
			progressBar.setProgress(progress);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
			progressBar.setProgress(0);
			progressBar.setMax(0);
		}
	}

	/**
	 * Posted by setTime; the NullPointerException catch covers menus or the renderer not existing
	 * yet.
	 */
	private void refreshDisplay() {
		try {
			updateReturnButton();
			updatePhaseTitle();
		} catch (NullPointerException e) { /* ignore */ }
	}

	/**
	 * A swiped month is applied before the date, so the calendar stays on the month the user
	 * chose.
	 */
	private void syncCalendarView() {
		if (calendarView == null) return;
		if (displayedMonth > 0) {
			if (debugFlags.enabled) Log.d(TAG, "syncCalendarView: user has swiped to a different month");
			calendarView.setMonth(displayedMonth);
		}
		calendarView.setDate(getTargetTime());
	}

	private void refreshDataView(int delay) {
		if (dataView != null) {
			dataView.updateTimeAndPosition(getTargetTime(), (int)renderer.getAngleX(), (int)renderer.getAngleY(), delay);
		}
	}

	/**
	 * Runs on the GL thread through queueEvent.
	 */
	private void applyEclipse(Eclipse desc) {
		renderer.setEclipse(desc);
	}

	/**
	 * Only angles within 1.5 degrees of 180 look up an eclipse: 179 does, 182 does not. A change
	 * is queued to the GL thread, and the illumination angle is set directly.
	 */
	private void setMoonAngle(double angle) {
		Eclipse eclipse;
		if (Math.abs(angle - 180) > 1.5) {
			eclipse = null;
		} else {
			eclipse = Eclipse.eclipseAt(getTargetTime(), false);
		}

		if (glView != null && renderer != null) {
			if (eclipse != renderer.getEclipse()) {
				final Eclipse rendererEclipse = eclipse;
				glView.queueEvent(() -> applyEclipse(rendererEclipse));
			}
			renderer.setIllumAngle(angle);
			glView.requestRender();
		}
	}

	/**
	 * 8-bit RGBA with no depth or stencil buffer, drawn on demand and keeping its EGL context
	 * across pauses. Added at index 0 so it sits behind the other children, in the GL container or
	 * else the content area.
	 */
	private void createGlView() {
		glView = new GLSurfaceView(this);
		glView.setId(R.id.moon_view);
		glView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
		glView.setRenderer(renderer);
		glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		glView.setPreserveEGLContextOnPause(true);
		configureGlView();
		RelativeLayout.LayoutParams glSpecs = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		glSpecs.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		glContainer = (ViewGroup) findViewById(R.id.gl_container);
		if (glContainer == null) glContainer = contentArea;
		glContainer.addView(glView, 0, glSpecs);
	}

	private void configureGlView() {
		if (glView == null) return;
		glView.setFocusable(false);
		if (renderer != null) {
			glView.requestRender();
		}
		glView.setOnTouchListener(this);
	}

	/**
	 * Runs once after the first layout: sizes the panels, replays the intent, positions the moon
	 * and runs a one-shot text update. It may also refresh the eclipse notification and, after 14
	 * days of use, show a comment prompt once.
	 */
	private void onPostLayout() {
		if (debugFlags.enabled) Log.d(TAG, "postLayout");
		updateViewLayout();
		onNewIntent(getIntent());
		final MoonPhase ephem = new MoonPhase(getTargetTime());
		if (renderer != null) renderer.setPosition(ephem.getObserver());

		glView.requestRender();
		setMoonAngle(ephem.phase * 360);
		new TextUpdateTask(this).execute(false);
		if (ephem.getObserver().latitude < 0.03 && EclipseNotifier.isNotifyEnabled(this)) {
			sendBroadcast(new Intent(this,
									 EclipseNotifier.class)
								  .setAction("com.alrovik.moon.pro.android.REFRESH_NOTIFICATION"));
		}

		if (!isFinishing()
				&& !BaseApplication.showSdCardWarning(this, R.style.MoonBase, false, null)
				&& BaseApplication.firstRunTime > 0
				&& System.currentTimeMillis() - BaseApplication.firstRunTime > 14 * DateUtils.DAY_IN_MILLIS
				&& !prefs.getBoolean("comment_msg_shown", false)) {
			prefs.putValue("comment_msg_shown", Boolean.TRUE);
			BillingHelper.showCommentPrompt(this);
		}
	}

	/**
	 * Needs both coordinates. A place built from them replaces the device place after the current
	 * place and auto/manual flags are saved, and location is switched to manual until onDestroy
	 * restores it.
	 */
	private void applyLocationExtra(Bundle extras) {
		if (!extras.containsKey("latitude")
				|| !extras.containsKey("longitude")) return;
		NamedPlace newLoc;
		try {
			newLoc = new NamedPlace(null,
									LocationUtils.createLocationNoAltitude(extras.getDouble("latitude", Double.NaN),
														  extras.getDouble("longitude", Double.NaN),
														  "manual"));
		} catch (Exception e) {
			return;
		}
		if (!newLoc.hasLocation()) return;

		previousPlace = new NamedPlace(DeviceLocation.getInstance(this));
		savedAutoLocation = DeviceLocation.getPrefs(this).getBoolean("location_auto", true);
		savedManualLocation = DeviceLocation.getPrefs(this).getBoolean("location_manual", false);
		DeviceLocation.getPrefs(this).edit()
			 .putBoolean("location_auto", false)
			 .putBoolean("location_manual", true)
			 .apply();
		DeviceLocation.getInstance(this).setPlace(newLoc, true);
	}

	/**
	 * Polls every 100 ms off the UI thread until the renderer is active; an interrupt gives up.
	 */
	private void waitAndApplyIntent(final int newMode, final String action) {
		while (!renderer.getActive()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
		runOnUiThread(() -> finishLoad(newMode, action));
	}

	/**
	 * Only phase mode needs the final text, scale and zoom refresh, and only there does a share
	 * action start.
	 */
	private void finishLoad(int newMode, String action) {
		if (newMode == MODE_PHASE) {
			new TextUpdateTask(this).execute(false);
			updateScale();
			updateMenuState();
			if (ACTION_SHARE.equals(action)) shareMoon();
		}
	}

	/**
	 * A detail fragment already on top is reloaded and restarted; otherwise the top fragment is
	 * stopped and a faded-in detail is added under the back-stack name detail. The display then
	 * jumps to the eclipse time.
	 */
	private void showElnoRex(Eclipse eclipse) {
		if (eclipse == null) return;
		FragmentManager fm = getSupportFragmentManager();
		Fragment topFragment = fm.findFragmentById(R.id.main_content_area);
		if (topFragment instanceof ElnoRexFragment) {
			((ElnoRexFragment) topFragment).loadEclipse(eclipse.timeMillis);
			topFragment.onStart();
			topFragment.onResume();
		} else {
			if (topFragment != null) topFragment.onStop();
			Fragment edf = ElnoRexFragment.newInstance(eclipse.timeMillis);
			Transition transition = new Fade();
			edf.setEnterTransition(transition);
			edf.setReturnTransition(transition);
			fm.beginTransaction()
					.addToBackStack("detail")
					.add(R.id.main_content_area, edf, "EclipseFragment")
					.commit();
		}
		setDisplayedTime(eclipse.timeMillis);
	}
}
